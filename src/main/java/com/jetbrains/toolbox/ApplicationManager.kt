/*
 * Manages the tools of a remote feed: it reads the feed, downloads and unpacks packages, keeps the
 * installed channels in a JSON file and publishes one ModelJson for the UI after every change.
 * Each changing operation goes through act, which runs off the caller's thread under one mutex,
 * turns failures into the alert and republishes. install downloads and unpacks, then records the
 * build and its kept builds through replace and save, which also rewrite the shell scripts. The
 * shared lists tools, manual and feed are always replaced whole, never edited in place. Refreshes
 * wait for the agreement before they read the network.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.module.kotlin.readValue
import com.github.markusbernhardt.proxy.ProxySearch
import com.github.markusbernhardt.proxy.selector.pac.PacProxySelector
import com.github.markusbernhardt.proxy.selector.pac.UrlPacScriptSource
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.ApplicationSettingsModel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.IntelliJModel
import com.jetbrains.toolbox.datamodel.MajorVersionFilter
import com.jetbrains.toolbox.datamodel.ProxySettings
import com.jetbrains.toolbox.datamodel.ProxyType
import com.jetbrains.toolbox.datamodel.QualityFilter
import com.jetbrains.toolbox.datamodel.QualityLevel
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.ShellScriptsSettings
import com.jetbrains.toolbox.datamodel.ToolFilter
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.datamodel.Version
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger
import unnamed.UIApiConnector
import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI
import java.net.URLConnection
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream

/** The selector of each configuration URL, so that its script is loaded once. */
private val pacSelectors = ConcurrentHashMap<String, PacProxySelector>()

/** Opens [url] through the proxy of the settings: the OS's (System), the configuration URL's script (Auto) or host and port (Manual). */
internal fun openConnection(proxy: ProxySettings, url: String): URLConnection {
    // A malformed or relative url throws here, before any proxy is looked up.
    val uri = URI(url).toURL()
    // Manual gets no selector and is handled below with its host and port; Auto with an empty
    // configuration URL, and any other type, fall back to a plain openConnection.
    val selector = when {
        proxy.type == ProxyType.System -> ProxySearch.getDefaultProxySearch().proxySelector
        proxy.type == ProxyType.Auto && proxy.configurationUrl.isNotEmpty() ->
            pacSelectors.computeIfAbsent(proxy.configurationUrl) { PacProxySelector(UrlPacScriptSource(it)) }
        else -> null
    }
    val connection = if (proxy.type == ProxyType.Manual && proxy.host.isNotEmpty()) {
        uri.openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress(proxy.host, proxy.port)))
    } else selector?.let { // a script loads at its first select, and while it loads the library turns PAC selectors off
        // The first proxy of the answer is used; a null selector or an empty answer falls back to
        // uri.openConnection() with no proxy argument.
        synchronized(it) { it.select(uri.toURI()) }
    }?.firstOrNull()?.let(uri::openConnection) ?: uri.openConnection()
    // Every connection made here gets these timeouts, in milliseconds: 15 s to connect and 60 s
    // between reads.
    return connection.apply { connectTimeout = 15_000; readTimeout = 60_000 }
}

/** One installed tool channel as kept in the data folder; [previous] are older builds kept for rollback. */
internal data class InstalledTool(
    val feedItem: RemoteFeedItem,
    val path: String = "",
    val settings: ChannelSettings? = null,
    val intellij: IntelliJModel? = null,
    val skippedBuilds: List<String> = emptyList(),
    val previous: List<InstalledTool> = emptyList(),
)

/**
 * Identity of a channel: feed items with the same type and channel are the same tool, whatever
 * their build, and progress, replace and the model all match on this key.
 */
private fun key(item: RemoteFeedItem) = ApplicationIdAndChannel(item.applicationType, item.channel)

/**
 * Installs, starts, updates, rolls back and removes the tools of the feed at `settings.internal.feedUrl`.
 * Tools are unpacked under the install location as `<type>/<channel>/<build>`; what is installed is kept
 * in `installed.json` in the data folder, downloads in its `cache` folder. Nothing is loaded or updated
 * by itself before the user [agreement] is accepted.
 */
class ApplicationManager(
    private val settingsManager: SettingsManager,
    val agreement: JBPrivacyPolicy,
    private val connector: UIApiConnector,
) {
    /**
     * These paths are computed on each access, so a changed install_location setting applies from
     * the next call.
     */
    private val dataFolder get() = File(StandardPaths.getAppLocalDataLocation())
    private val stateFile get() = File(dataFolder, "installed.json")
    val downloadCache get() = File(dataFolder, "cache")
    /**
     * An unset or empty install_location means the data folder itself.
     */
    private val installLocation
        get() = File(settingsManager.settings.install_location?.ifEmpty { null } ?: dataFolder.path)

    /**
     * With a SupervisorJob, one failing launched job cancels neither the others nor the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes the jobs that act runs with locked set to true.
     */
    private val lock = Mutex()
    /**
     * Read once at construction, with an empty list as readJson's fallback; later changes are
     * written back by save.
     */
    @Volatile
    private var tools: List<InstalledTool> = readJson(stateFile.toPath()) { emptyList() }
    /** Tools unpacked by hand into the install location: its folders that hold a package's `tool.json`. */
    @Volatile
    private var manual: List<InstalledTool> = findManualTools()
    /**
     * Empty until the first refresh reads it; update lookups and the model's remote list use it.
     */
    @Volatile
    private var feed: List<RemoteFeedItem> = emptyList()
    /**
     * Jobs in flight per channel, together with the feed item being installed; an entry lives from
     * the click until install's finally removes it.
     */
    private val progress = ConcurrentHashMap<ApplicationIdAndChannel, Pair<RemoteFeedItem, ActionProgress>>()
    /**
     * These two are not volatile; they are read only in publish, which each setter calls after
     * writing.
     */
    private var alert: String? = null
    private var updateState: ActionProgress? = null

    /**
     * Starts empty; init's publish fills it from the state file before any feed is read.
     */
    private val model = MutableStateFlow(ModelJson())
    val state: StateFlow<ModelJson> = model

    val onCheckingForUpdates = Signal<Unit>()
    val onCheckedForUpdates = Signal<Unit>()
    val onNavigate = Signal<navigation.Screen>()
    val onNavigateBack = Signal<Unit>()
    val onNavigateToRoot = Signal<Unit>()
    /**
     * Emitted by act only when a job changed the installed feed items, not for settings or alerts
     * alone.
     */
    val onApplicationInfoChanged = Signal<Unit>()
    val onReset = Signal<Unit>()

    init {
        // The installed tools show at once, before the feed, whose loading waits for the
        // agreement.
        publish()
        // A changed feed URL reloads the list; changed shell-script settings rewrite the scripts,
        // passing the old settings so that scripts in the old folder are removed.
        settingsManager.settingsChanged { (old, new) ->
            if (old.internal.feedUrl != new.internal.feedUrl) scheduleApplicationsListRefresh(ModelUpdateReason.SCHEDULED)
            if (old.shellScripts != new.shellScripts) scope.launch { act("Shell scripts") { writeShellScripts(old.shellScripts) } }
        }
        scheduleApplicationsListRefresh(ModelUpdateReason.STARTUP)
    }

    /** Reads the feed; packages' URLs come back absolute. */
    suspend fun loadFeed(url: String = settingsManager.settings.internal.feedUrl): List<RemoteFeedItem> =
        withContext(Dispatchers.IO) {
            // A blank URL gives an empty feed, not an error, so the model shows only the installed
            // tools.
            if (url.isBlank()) return@withContext emptyList()
            // A relative packageUrl is resolved against the feed's URL; for example, x.zip in a
            // feed at …/feeds/list.json becomes …/feeds/x.zip.
            openConnection(settingsManager.settings.proxy, url).getInputStream().use { jsonMapper.readValue<List<RemoteFeedItem>>(it) }
                .map { it.copy(packageUrl = URI(url).resolve(it.packageUrl).toString()) }
        }

    /**
     * Entries of SELF_APPLICATION_TYPE are dropped, so they never show or install as tools.
     */
    private suspend fun toolsFeed() = loadFeed().filter { it.applicationType != SELF_APPLICATION_TYPE }

    /** Downloads [item]'s package into the download cache. */
    suspend fun downloadPackage(item: RemoteFeedItem, onProgress: (Float) -> Unit = {}): File = withContext(Dispatchers.IO) {
        // One file per type, channel and build, so downloading the same build again overwrites it.
        val file = File(downloadCache, "${item.applicationType}-${item.channel}-${item.build}.zip")
        // The download goes to a .part file that is renamed only at the end, so the final name
        // never holds a partial download.
        val part = File(file.path + ".part").apply { parentFile.mkdirs() }
        val connection = openConnection(settingsManager.settings.proxy, item.packageUrl)
        // The server's length is preferred; a length of 0 or an unknown length (-1) falls back to
        // the feed's downloadSize.
        val size = connection.contentLengthLong.takeIf { it > 0 } ?: item.downloadSize
        connection.getInputStream().use { input ->
            part.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                var done = 0L
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    output.write(buffer, 0, n)
                    done += n
                    // The fraction of the size, for example 16 MiB of 64 MiB gives 0.25; with no
                    // known size each chunk reports -1.
                    onProgress(if (size > 0) done.toFloat() / size else -1f)
                }
            }
        }
        // The old file goes first because File.renameTo depends on the platform and may fail onto
        // an existing file.
        file.delete()
        check(part.renameTo(file)) { "Cannot write $file" }
        file
    }

    /**
     * Unpacks [item]'s package [zip] into [target] (replacing it) and returns the item's launcher there; files starting
     * with `#!` become executable. A package without the launcher is refused, [target] left as it was.
     */
    fun unpackPackage(zip: File, target: File, item: RemoteFeedItem): File {
        // Unpacks into a cleared .part folder beside the target, so a failed unpack leaves the
        // target untouched.
        val temp = File(target.path + ".part").apply { deleteRecursively(); mkdirs() }
        ZipInputStream(zip.inputStream().buffered()).use { input ->
            generateSequence { input.nextEntry }.forEach { entry ->
                val file = File(temp, entry.name)
                if (entry.isDirectory) file.mkdirs() else {
                    // Parent folders are made for each file, so a zip that lists no directory
                    // entries still unpacks.
                    file.parentFile.mkdirs()
                    file.outputStream().use { input.copyTo(it) }
                    // ZipInputStream gives no file modes, so the first two bytes of each written
                    // file are read again and only scripts starting with #! get the executable
                    // bit.
                    if (file.inputStream().use { it.read() == '#'.code && it.read() == '!'.code }) file.setExecutable(true)
                }
            }
        }
        if (!File(temp, item.launcher).isFile) {
            temp.deleteRecursively()
            error("The package of ${item.name} ${item.version} has no ${item.launcher}")
        }
        // The old target is removed and replaced only after a complete unpack that has the
        // launcher.
        target.deleteRecursively()
        check(temp.renameTo(target)) { "Cannot write $target" }
        return File(target, item.launcher)
    }

    /**
     * Stores the update state shown in the model and republishes it.
     */
    fun setUpdateState(state: ActionProgress?) {
        updateState = state
        publish()
    }

    /** Logs [e] and shows it as the model's alert. */
    fun showError(what: String, e: Exception) {
        Logger.error(e) { "$what failed" }
        alert = "$what failed: ${e.message ?: e}"
        publish()
    }

    fun clearAlert() {
        alert = null
        publish()
    }

    fun scheduleApplicationsListRefresh(reason: ModelUpdateReason) {
        // Returns at once; the refresh runs on the manager's scope and waits there for the
        // agreement.
        scope.launch { refresh(reason) }
    }

    /**
     * Unlike the scheduled refresh, this suspends until the feed is read and the updates are
     * launched (not finished), between the two signals.
     */
    suspend fun checkForUpdates() {
        onCheckingForUpdates.emit(Unit)
        refresh(ModelUpdateReason.USER_REQUEST)
        onCheckedForUpdates.emit(Unit)
    }

    private suspend fun refresh(reason: ModelUpdateReason) {
        // Suspends until the agreement is accepted, so nothing below reads the network before
        // then.
        agreement.awaitAccepted()
        // Hand-installed tools are scanned again even when the feed cannot be read.
        manual = findManualTools()
        try {
            feed = toolsFeed()
            // Only a check the user asked for clears an old alert; a scheduled one leaves it
            // shown.
            if (reason == ModelUpdateReason.USER_REQUEST) alert = null
        } catch (e: Exception) {
            showError("Loading the tools feed", e)
        }
        publish()
        // A tool qualifies when all tools update automatically or its own channel settings ask for
        // it, and it has a newer allowed build.
        val all = settingsManager.settings.tools.updateAllAutomatically
        tools.filter { tool ->
            (all || tool.settings?.installAutomatically == true || tool.settings?.autoUpdate == true) && defaultUpdate(tool) != null
        }.forEach {
            // Each update runs as its own job, and act's lock makes them run one after another;
            // refresh does not wait for them.
            scope.launch {
                act("Update") {
                    // The tool is looked up again inside the lock, because an earlier job may have
                    // changed or removed it; a removed tool fails find and shows as an alert.
                    val tool = find(it.feedItem.applicationType, it.feedItem.channel)
                    defaultUpdate(tool)?.let { update -> install(update, tool) }
                }
            }
        }
    }

    suspend fun installApplication(applicationType: String, build: String) {
        // Searched again on each call, because the feed may be reloaded below.
        val find = { feed.firstOrNull { it.applicationType == applicationType && it.build == build } }
        // It leaves Available at once, also while another job holds the lock
        find()?.let { progress[key(it)] = it to ActionProgress("Downloading", 0f, it.build); publish() }
        act("Install") {
            // If the build is missing, the feed is read once more before giving up.
            val item = find() ?: run { feed = toolsFeed(); find() } ?: error("$applicationType $build is not in the feed")
            // An installed channel with the same key is replaced, and its settings and kept builds
            // carry over.
            install(item, tools.firstOrNull { key(it.feedItem) == key(item) })
        }
    }

    suspend fun updateApplication(applicationType: String, channelId: String) = act("Update") {
        val tool = find(applicationType, channelId)
        install(defaultUpdate(tool) ?: error("No update for ${tool.feedItem.name}"), tool)
    }

    /** Updates a manually installed tool in its own folder. */
    suspend fun updateLocalApplication(applicationType: String, channelId: String) = act("Update") {
        // For a hand-installed tool, channelId is its folder; the update unpacks over that folder
        // and touches neither tools nor installed.json.
        val tool = find(applicationType, channelId)
        val item = defaultUpdate(tool) ?: error("No update for ${tool.feedItem.name}")
        notifying(item) { unpackPackage(downloadPackage(item), File(tool.path), item) }
    }

    suspend fun downgradeApplication(applicationType: String, channelId: String) = act("Downgrade") {
        val tool = find(applicationType, channelId)
        // builds is newest first, so this picks the newest build older than the installed one.
        val older = builds(tool.feedItem).firstOrNull { Version(it.build) < Version(tool.feedItem.build) }
            ?: error("No older build of ${tool.feedItem.name} in the feed")
        // The current build is marked skipped so the next update check does not offer it straight
        // back.
        install(older, tool.copy(skippedBuilds = tool.skippedBuilds + tool.feedItem.build))
    }

    suspend fun rollbackApplication(applicationType: String, channelId: String) = act("Rollback") {
        val tool = find(applicationType, channelId)
        // Only kept builds can be rolled back to; previous is newest first.
        val previous = tool.previous.firstOrNull() ?: error("No previous build of ${tool.feedItem.name} is kept")
        // The current build's folder is deleted and the kept build takes its place, keeping the
        // current settings, config model and skipped builds.
        File(tool.path).deleteRecursively()
        replace(previous.copy(settings = tool.settings, intellij = tool.intellij,
            skippedBuilds = tool.skippedBuilds + tool.feedItem.build, previous = tool.previous.drop(1)))
    }

    suspend fun skipDefaultUpdateItem(applicationType: String, channelId: String) = act("Skip") {
        val tool = find(applicationType, channelId)
        // With no update to skip, nothing is changed.
        val update = defaultUpdate(tool) ?: return@act
        replace(tool.copy(skippedBuilds = tool.skippedBuilds + update.build))
    }

    suspend fun uninstallApplication(applicationType: String, channelId: String) = act("Uninstall") {
        val tool = find(applicationType, channelId)
        (tool.previous + tool).forEach { File(it.path).deleteRecursively() }
        tools = tools - tool
        save()
    }

    /** Removes the builds kept for rollback. */
    suspend fun removeOldBuilds() = act("Clean-up") {
        tools.forEach { tool -> tool.previous.forEach { File(it.path).deleteRecursively() } }
        // The lists are emptied after the deletes, and save records that.
        tools = tools.map { it.copy(previous = emptyList()) }
        save()
    }

    /**
     * Used by the disk-usage measure; lists the paths of all kept builds whether or not they still
     * exist.
     */
    fun oldBuildFolders() = tools.flatMap { it.previous }.map { File(it.path) }

    /** Starts the tool (or its sub-item [item]), with [projectPath] to open when given. */
    suspend fun activateApplication(applicationType: String, channelId: String, item: RemoteFeedItem?, projectPath: String? = null) =
        act("Start", locked = false) {
            val tool = find(applicationType, channelId)
            val launcher = File(tool.path, (item ?: tool.feedItem).launcher)
            // An empty path would resolve the launcher against the working directory, so it is
            // refused along with a missing launcher.
            check(tool.path.isNotEmpty() && launcher.isFile) { "$launcher is missing" }
            val command = listOf(launcher.path) + listOfNotNull(projectPath)
            // On Windows with runAsAdmin set, the launcher starts through PowerShell's
            // Start-Process with the RunAs verb and any project path passed as its argument list;
            // elsewhere the launcher runs directly with the project path as its argument. Output
            // is discarded and the process is not waited for.
            ProcessBuilder(if (tool.settings?.runAsAdmin == true && OS.isWindows()) listOf("powershell", "Start-Process", "-Verb", "RunAs",
                "-FilePath", "'${launcher.path}'") + listOfNotNull(projectPath?.let { "-ArgumentList '$it'" }) else command)
                .directory(File(tool.path))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD)
                .apply { environment() += toolEnvironment(tool) }
                .start()
        }

    suspend fun saveChannelSettings(applicationType: String, channelId: String, settings: ChannelSettings) = act("Settings") {
        // The refresh after saving lets a changed filter or auto-update choice take effect on the
        // offered and automatic updates.
        replace(find(applicationType, channelId).copy(settings = settings))
    }.also { scheduleApplicationsListRefresh(ModelUpdateReason.SCHEDULED) }

    /** Keeps the heap of the settings model and writes it to the tool's VM options file. */
    suspend fun applySettingsModel(applicationType: String, channelId: String, settingsModel: ApplicationSettingsModel) = act("Settings") {
        val tool = find(applicationType, channelId)
        val intellij = settingsModel.intellij
        replace(tool.copy(intellij = intellij))
        intellij?.xmx?.let { xmx ->
            val file = vmOptionsFile(tool.copy(intellij = intellij)) ?: return@let
            file.parentFile.mkdirs()
            // Existing -Xmx lines are dropped and the new one is appended, so repeated saves leave
            // exactly one.
            val lines = if (file.exists()) file.readLines().filterNot { it.startsWith("-Xmx") } else emptyList()
            file.writeText((lines + "-Xmx$xmx").joinToString("\n", postfix = "\n"))
        }
    }

    suspend fun openUserVmOptionsFile(applicationType: String, channelId: String, osIntegration: OSIntegrationManager) = act("VM options") {
        val tool = find(applicationType, channelId)
        val file = vmOptionsFile(tool) ?: error("${tool.feedItem.name} has no VM options")
        if (!file.exists()) {
            file.parentFile.mkdirs()
            // A new file starts with the chosen heap, or with the default heap when none is
            // chosen.
            file.writeText("-Xmx${tool.intellij?.xmx ?: tool.intellij?.defaultXmx}\n")
        }
        osIntegration.openPath(file.path)
    }

    fun dataFolderChanged(tool: ApplicationManagerModelLocalEntryModel, path: String) {
        scope.launch {
            act("Data folder") {
                val installed = find(tool.feedItem.applicationType, tool.channelId)
                val intellij = installed.intellij ?: return@act
                val old = File(intellij.dataLocation)
                // An empty path means the default config folder of the type and channel.
                val new = folder(path, configFolder(installed.feedItem))
                // The old folder moves only when the new one is missing or empty (list() is null
                // when it is missing); otherwise the tool just points at the new folder.
                if (old.isDirectory && old != new && (new.list()?.isEmpty() != false)) move(old, new)
                replace(installed.copy(intellij = intellij.copy(dataLocation = new.path)))
            }
        }
    }

    fun logLevelChange(tool: ApplicationManagerModelLocalEntryModel, logLevel: String) =
        changeSettings(tool) { it.copy(logLevel = logLevel) }

    fun setRunAsAdmin(tool: ApplicationManagerModelLocalEntryModel, enabled: Boolean) =
        changeSettings(tool) { it.copy(runAsAdmin = enabled) }

    private fun changeSettings(tool: ApplicationManagerModelLocalEntryModel, change: (ChannelSettings) -> ChannelSettings) {
        // Applies the change to the settings the UI entry holds, or to the defaults when it has
        // none, and saves through saveChannelSettings on the scope.
        scope.launch { saveChannelSettings(tool.feedItem.applicationType, tool.channelId, change(tool.settings ?: ChannelSettings())) }
    }

    /** Moves the installed tools to [path] and makes it the install location. */
    fun setLocationPath(path: String) {
        scope.launch {
            // The modal progress opens before the move and is closed at the end even when the move
            // fails, since act catches the failure.
            settingsManager.onModalActionProgress.emit("Moving the tools to $path")
            act("Move") {
                // An empty path moves the tools back into the data folder.
                val root = folder(path, dataFolder)
                var failure: Exception? = null
                fun moved(tool: InstalledTool): InstalledTool {
                    val target = File(root, "${tool.feedItem.applicationType}/${tool.feedItem.channel}/${tool.feedItem.build}")
                    // After the first failure no more folders are moved, but every tool is still
                    // mapped, so installed.json records where each tool's files really are.
                    if (failure == null && File(tool.path).isDirectory && File(tool.path) != target) {
                        try { move(File(tool.path), target) } catch (e: Exception) { failure = e }
                    }
                    return if (File(tool.path).isDirectory) tool else tool.copy(path = target.path) // where its files are
                }
                // The current build and each kept build move into their own type/channel/build
                // folder under the new root.
                tools = tools.map { moved(it).copy(previous = it.previous.map(::moved)) }
                save()
                // The partial result is saved before the failure is rethrown, and install_location
                // changes only when everything moved.
                failure?.let { throw it }
                settingsManager.updateSettings { it.install_location = path }
            }
            settingsManager.onModalActionFinished.emit(Unit)
        }
    }

    /** [path] as a folder: empty is [default]; a relative path is refused. */
    private fun folder(path: String, default: File) =
        if (path.isEmpty()) default else File(path).also { require(it.isAbsolute) { "$path is not an absolute path" } }

    /**
     * Config folders live in the data folder, not the install location, so moving the tools leaves
     * them in place.
     */
    private fun configFolder(item: RemoteFeedItem) = File(dataFolder, "config/${item.applicationType}-${item.channel}")

    private fun move(from: File, to: File) {
        to.parentFile.mkdirs()
        // renameTo fails across file systems; the tree is then copied, executable bits are
        // restored and the source is deleted.
        if (!from.renameTo(to)) {
            from.copyRecursively(to, overwrite = true)
            // copyRecursively keeps no file modes, so executable bits are copied over by hand.
            from.walk().filter { it.isFile && it.canExecute() }.forEach { File(to, it.toRelativeString(from)).setExecutable(true) }
            from.deleteRecursively()
        }
    }

    /**
     * Runs [block] off the caller's thread, to its end even when the caller (a screen) goes away; one job at a time,
     * unless not [locked] (a job that only reads, such as Start, does not wait for another tool's download).
     */
    private suspend fun act(what: String, locked: Boolean = true, block: suspend () -> Unit) = withContext(Dispatchers.IO + NonCancellable) {
        // An unlocked job gets a fresh mutex that never waits; NonCancellable lets the job finish
        // after its caller is cancelled.
        val changed = (if (locked) lock else Mutex()).withLock {
            // A snapshot of the installed feed items, compared after the block to decide whether
            // onApplicationInfoChanged fires.
            val builds = tools.map { it.feedItem }
            try {
                // A new job clears the previous alert, and a failure sets a new one.
                alert = null
                block()
                manual = findManualTools()
            } catch (e: CancellationException) {
                // Cancellation passes through rather than becoming an alert.
                throw e
            } catch (e: Exception) {
                showError(what, e)
            }
            publish()
            // Compared with data-class equality: any change of an installed feed item counts, but
            // a settings change alone does not.
            tools.map { it.feedItem } != builds
        }
        // The signal is emitted after the lock is released.
        if (changed) onApplicationInfoChanged.emit(Unit)
    }

    /**
     * Only direct child folders of the install location that hold tool.json count; they are sorted
     * for a stable order, and a tool.json that readJson cannot read is skipped.
     */
    private fun findManualTools() = installLocation.listFiles { dir -> File(dir, TOOL_FILE).isFile }.orEmpty().sorted()
        .mapNotNull { dir -> readJson<RemoteFeedItem?>(File(dir, TOOL_FILE).toPath()) { null }?.let { InstalledTool(it, dir.path) } }

    /** The managed tool of the type and channel, or the hand-installed one whose folder is [channelId]. */
    private fun find(applicationType: String, channelId: String) =
        (tools.filter { it.feedItem.channel == channelId } + manual.filter { it.path == channelId })
            .firstOrNull { it.feedItem.applicationType == applicationType } ?: error("$applicationType ($channelId) is not installed")

    /**
     * Swaps in the tool with the same key; a tool that is not in the list is not added, which is
     * why install appends new channels first.
     */
    private fun replace(tool: InstalledTool) {
        tools = tools.map { if (key(it.feedItem) == key(tool.feedItem)) tool else it }
        save()
    }

    /**
     * Every save writes installed.json, rewrites the shell scripts (a script error becomes an
     * alert, not a failure of the job) and republishes.
     */
    private fun save() {
        writeJson(stateFile.toPath(), tools)
        try {
            writeShellScripts()
        } catch (e: Exception) {
            showError("Shell scripts", e)
        }
        publish()
    }

    /** Installs [item] in place of [current], keeping builds for rollback as `channelHistory` allows. */
    private suspend fun install(item: RemoteFeedItem, current: InstalledTool?) = notifying(item) {
        // Progress is keyed by channel, so it shows on the channel's entry, or as an installing
        // entry for a channel that is new.
        val key = key(item)
        fun report(task: String, fraction: Float) {
            progress[key] = item to ActionProgress(task, fraction, item.build)
            publish()
        }
        try {
            // Each build gets its own folder, so the running build stays on disk until the
            // trimming below.
            val dir = File(installLocation, "${item.applicationType}/${item.channel}/${item.build}")
            // Online items have nothing to download; they are recorded with their folder path
            // only.
            if (!item.online) {
                report("Downloading", 0f)
                val zip = downloadPackage(item) { report("Downloading", it) }
                report("Unpacking", -1f)
                unpackPackage(zip, dir, item)
            }
            // channelHistory counts the current build, so one fewer old build is kept; for example
            // 3 keeps the two newest older builds, and 0 or 1 keeps none.
            val keep = (settingsManager.settings.channelHistory - 1).coerceAtLeast(0)
            // The previous current build, stripped of its own list, heads the older builds;
            // reinstalling the same build leaves it out, so its freshly unpacked folder is not
            // deleted.
            val kept = current?.let { listOf(it.copy(previous = emptyList())) + it.previous }.orEmpty().filter { it.path != dir.path }
            // Builds beyond the limit are deleted from disk.
            kept.drop(keep).forEach { File(it.path).deleteRecursively() }
            // Only items with a defaultXmx get an IntelliJ model; an existing model keeps its data
            // location and chosen heap.
            val intellij = item.defaultXmx?.let { xmx ->
                current?.intellij?.copy(defaultXmx = xmx)
                    ?: IntelliJModel(defaultXmx = xmx, dataLocation = configFolder(item).path)
            }
            val installed = InstalledTool(item, dir.path, current?.settings, intellij, current?.skippedBuilds.orEmpty(), kept.take(keep))
            // A new channel is appended first, because replace only swaps existing entries.
            if (tools.none { key(it.feedItem) == key }) tools = tools + installed
            replace(installed) // in its place: the order names the shell scripts
            // On macOS, an update (not a first install) restarts the Dock when the setting asks
            // for it.
            if (current != null && OS.isMac() && settingsManager.settings.tools.restartDockWhenUpdated) ProcessBuilder("killall", "Dock").start()
        } finally {
            // The progress entry is removed whatever happens, so a failed install leaves its
            // progress state too.
            progress.remove(key)
        }
    }

    /** Runs [block]; when the window is hidden, a notification tells how [item]'s install ended. */
    private suspend fun notifying(item: RemoteFeedItem, block: suspend () -> Unit) {
        // Stays "failed" unless block returns, so an exception still sends the notification before
        // it propagates.
        var result = "failed"
        try {
            block()
            result = "installed"
        } finally {
            if (!connector.isWindowShown) connector.showNotification.emit("${item.name} ${item.version}: $result")
        }
    }

    /**
     * All feed builds of the item's channel, newest first by Version.
     */
    private fun builds(item: RemoteFeedItem) =
        feed.filter { key(it) == key(item) }.sortedByDescending { Version(it.build) }

    /** The newest build the channel's filter (quality, major version) allows, unless skipped or not newer. */
    private fun defaultUpdate(tool: InstalledTool): RemoteFeedItem? {
        val filter = tool.settings?.filter
        return builds(tool.feedItem).firstOrNull {
            // A build qualifies when its quality order is at most the filter's, or at most the
            // installed build's own order when there is no filter; for example, installed order 2
            // with no filter allows orders 0 to 2.
            it.quality.order <= (filter?.appQuality ?: tool.feedItem.quality.order) &&
                (filter?.majorVersion == null || it.majorVersion == filter.majorVersion) && it.build !in tool.skippedBuilds
        }?.takeIf { Version(it.build) > Version(tool.feedItem.build) }
    }

    private fun vmOptionsFile(tool: InstalledTool) =
        tool.intellij?.let { File(it.dataLocation, "${tool.feedItem.applicationType}.vmoptions") }

    private fun entry(tool: InstalledTool, progress: ActionProgress?, channelId: String = tool.feedItem.channel): ApplicationManagerModelLocalEntryModel {
        val item = tool.feedItem
        val quality = tool.settings?.filter?.appQuality ?: item.quality.order
        // The offered quality levels are those of the channel's feed builds plus the installed
        // one, one per order, and the level in force is marked selected.
        val levels = (builds(item).map { it.quality } + item.quality).distinctBy { it.order }.sortedBy { it.order }
        return ApplicationManagerModelLocalEntryModel(
            feedItem = ApplicationManagerModelRemoteFeedItem(item),
            channelId = channelId,
            fullPath = tool.path,
            displayPath = tool.path.replaceFirst(System.getProperty("user.home"), "~"),
            settings = tool.settings,
            settingsModel = ApplicationSettingsModel(tool.intellij),
            filter = ToolFilter(QualityFilter(levels.map { QualityLevel(it, it.order == quality) }),
                MajorVersionFilter(tool.settings?.filter?.majorVersion != null)),
            defaultUpdate = defaultUpdate(tool)?.let(::ToolOpenItem),
            customItems = item.subEntries.associate { it.name to ToolOpenItem(item.copy(name = it.name, launcher = it.launcher)) },
            progress = progress,
        )
    }

    private fun publish() {
        // Channels with a job in flight that are not installed yet show as their own entries.
        val installing = progress.filterKeys { key -> tools.none { key(it.feedItem) == key } }.values
        val entries = tools.map { entry(it, progress[key(it.feedItem)]?.second) } +
            installing.map { (item, progress) -> entry(InstalledTool(item), progress) }
        // Every installed, kept or installing build, so the remote list can mark them.
        val installed = tools.flatMap { it.previous + it }.map { it.feedItem } + installing.map { it.first }
        model.value = ModelJson(
            local = entries.filter { !it.feedItem.item.online },
            manual = manual.map { entry(it, null, it.path) },
            online = entries.filter { it.feedItem.item.online },
            remote = feed.distinctBy(::key).map { item ->
                val builds = builds(item).map(::ApplicationManagerModelRemoteFeedItem)
                // builds always holds at least the item itself, so first() is the channel's newest
                // build.
                ApplicationManagerModelRemoteEntryModel(builds.first(), installed.filter { key(it) == key(item) }.map { it.build }, builds)
            },
            updateState = updateState,
            alert = alert,
        )
    }

    /**
     * A null or empty location falls back to the OS's default folder; the result is null when that
     * is null too.
     */
    private fun scriptsFolder(settings: ShellScriptsSettings) =
        (settings.location?.ifEmpty { null } ?: OSShellLaunchersPathResolver().resolveShellLinksTargetFolder())?.let(::File)

    /** The launcher script of the installed channel: named by its type, with the channel for the type's later channels. */
    fun shellScript(applicationType: String, channelId: String): File? {
        // The first installed non-online channel of a type gets the bare type name and the others
        // get type-channel; for example, a second channel beta of type x becomes x-beta. The order
        // of tools therefore decides the names.
        val first = tools.firstOrNull { !it.feedItem.online && it.feedItem.applicationType == applicationType }?.feedItem?.channel
        val name = if (first == channelId) applicationType else "$applicationType-$channelId"
        // Gets .cmd on Windows and no extension elsewhere.
        return scriptsFolder(settingsManager.settings.shellScripts)?.let { File(it, if (OS.isWindows()) "$name.cmd" else name) }
    }

    /** The shell command that starts the tool as [activateApplication] does, with its config folder. */
    fun launchCommand(applicationType: String, channelId: String): String {
        val tool = find(applicationType, channelId)
        val launcher = File(tool.path, tool.feedItem.launcher).path
        val environment = toolEnvironment(tool).entries
        // On Windows each variable is set before the quoted launcher runs; elsewhere the variables
        // prefix the command as shell-quoted assignments.
        return if (OS.isWindows()) environment.joinToString("") { (name, value) -> "set \"$name=$value\" && " } + "\"$launcher\""
        else environment.joinToString("") { (name, value) -> "$name=${quoted(value)} " } + quoted(launcher)
    }

    /** What a started tool is told: its config folder and the log level of its page. */
    private fun toolEnvironment(tool: InstalledTool) = listOfNotNull(
        tool.intellij?.let { CONFIG_DIR_VARIABLE to it.dataLocation },
        tool.settings?.logLevel?.let { LOG_LEVEL_VARIABLE to it },
    ).toMap()

    /** Writes a launcher script per installed tool where `settings.shellScripts` says; removes the ones written before, also from [old]'s folder. */
    private fun writeShellScripts(old: ShellScriptsSettings? = null) {
        val settings = settingsManager.settings.shellScripts
        val folder = scriptsFolder(settings) ?: return
        // Old scripts are found by the mark on their second line and a size under 4096 bytes; both
        // the old and the current folder are cleared, so disabling or moving the scripts leaves
        // none behind.
        listOfNotNull(old?.let(::scriptsFolder), folder).forEach { dir ->
            dir.listFiles()?.filter { it.isFile && it.length() < 4096 && it.readLines().getOrNull(1)?.endsWith(SCRIPT_MARK) == true }
                ?.forEach { it.delete() }
        }
        if (!settings.enabled) return
        folder.mkdirs()
        // Online tools have no launcher on disk and get no script.
        tools.filter { !it.feedItem.online }.forEach { tool ->
            val file = shellScript(tool.feedItem.applicationType, tool.feedItem.channel) ?: return
            val launcher = File(tool.path, tool.feedItem.launcher).path
            val environment = toolEnvironment(tool).entries
            // The mark goes on the second line, where the removal above looks for it; the Windows
            // script passes its arguments on with %*, and the shell script execs the launcher with
            // "$@".
            if (OS.isWindows()) file.writeText("@echo off\r\nrem $SCRIPT_MARK\r\n" +
                environment.joinToString("") { (name, value) -> "set $name=$value\r\n" } + "\"$launcher\" %*\r\n")
            else file.apply {
                writeText("#!/bin/sh\n# $SCRIPT_MARK\n" + environment.joinToString("") { (name, value) -> "export $name=${quoted(value)}\n" } +
                    "exec ${quoted(launcher)} \"\$@\"\n")
                setExecutable(true)
            }
        }
    }

    /** [text] as one word of the shell. */
    private fun quoted(text: String) = "'" + text.replace("'", "'\\''") + "'"

    private companion object {
        /** Tells a tool's launcher its config folder (where it keeps `projects.txt`). */
        const val CONFIG_DIR_VARIABLE = "TOOL_CONFIG_DIR"
        /** Tells a tool's launcher the log level chosen on its page. */
        const val LOG_LEVEL_VARIABLE = "TOOL_LOG_LEVEL"
        /**
         * Written on a script's second line; only files that carry it are deleted as old scripts.
         */
        const val SCRIPT_MARK = "launcher script of an installed tool"
        /** The tool's feed entry inside its package, by which a tool unpacked by hand is known. */
        const val TOOL_FILE = "tool.json"
    }
}
