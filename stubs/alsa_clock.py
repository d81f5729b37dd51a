#!/usr/bin/env python3
# Stand-in for a sound card's clock. ALSA's file plugin (see alsa.conf) pipes each stream here as WAV;
# its samples are written to /tmp/auto_music_pcm.raw, from its start for each stream, no faster than
# the stream's own byte rate, so a track takes as long to play as it would on a card, and a pause
# holds the output.
import fcntl
import struct
import sys
import time

F_SETPIPE_SZ = 1031
source = sys.stdin.buffer
header = source.read(44)
if len(header) < 44:
    sys.exit(0)
byte_rate = struct.unpack_from("<I", header, 28)[0]
start = time.monotonic()
sent = 0
small_pipe = False
with open("/tmp/auto_music_pcm.raw", "wb", buffering=0) as output:
    while chunk := source.read1(4096):
        # Time spent waiting for data is not made up for with a burst.
        start = max(start, time.monotonic() - sent / byte_rate)
        output.write(chunk)
        sent += len(chunk)
        time.sleep(max(0.0, start + sent / byte_rate - time.monotonic()))
        if not small_pipe:
            # A small pipe keeps the writer close to what has been played, as a card's buffer does;
            # it can shrink only once it holds little.
            try:
                fcntl.fcntl(0, F_SETPIPE_SZ, 4096)
                small_pipe = True
            except OSError:
                pass
