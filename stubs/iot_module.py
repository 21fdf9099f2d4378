#!/usr/bin/env python3
# Stand-in for the cellular IoT module at the other end of the serial line (the device is not here).
# It opens a pseudo-terminal, links its terminal end at the given path and answers the secure
# command mode as the module does: AT^SBNW opens it, the command's bytes come back as the
# certificate, no bytes give a length error. Runs until killed.
# Usage: python3 stubs/iot_module.py <link path>
import os, pty, select, sys, tty

master, slave = pty.openpty()
tty.setraw(slave)
link = sys.argv[1]
if os.path.lexists(link):
    os.remove(link)
os.symlink(os.ttyname(slave), link)


def read(timeout=None):
    return os.read(master, 4096) if select.select([master], [], [], timeout)[0] else b""


buf = b""
while True:
    buf += read()
    while b"\r" in buf:
        line, buf = buf.split(b"\r", 1)
        if not line.startswith(b"AT^SBNW="):
            continue
        os.write(master, b"\r\nSECURE CMD READY: SEND COMMAND ...\r\n")
        command, buf = buf, b""
        more = read(1)
        while more:
            command += more
            more = read(1)
        os.write(master, command + b"\r\nSECURE CMD END\r\n" if command else b"SECURE CMD LENGTH ERROR\r\n")
