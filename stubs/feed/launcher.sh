#!/bin/sh
# Stand-in tool: notes each start (which launcher, with its log level, TOOL_LOG_LEVEL) in its folder and the project
# path it is started with in projects.txt of its config folder (TOOL_CONFIG_DIR).
echo "$(date +%s) $(basename "$0") $TOOL_LOG_LEVEL" >> "$(dirname "$0")/../started.log"
if [ -n "$1" ] && [ -n "$TOOL_CONFIG_DIR" ]; then
    mkdir -p "$TOOL_CONFIG_DIR"
    echo "$(date +%s) $1" >> "$TOOL_CONFIG_DIR/projects.txt"
fi
