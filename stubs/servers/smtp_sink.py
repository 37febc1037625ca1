#!/usr/bin/env python3
"""Stands in for the mail server that sends sign-up codes: a local SMTP sink.

Usage: smtp_sink.py PORT FOLDER. Every message it receives is kept as FOLDER/<n>.eml, so a run can read the code.
"""
import os
import socketserver
import sys


class Handler(socketserver.StreamRequestHandler):
    def reply(self, line):
        self.wfile.write((line + "\r\n").encode())

    def handle(self):
        self.reply("220 sink ready")
        data, in_data = [], False
        for raw in self.rfile:
            line = raw.decode("utf-8", "replace").rstrip("\r\n")
            if in_data:
                if line == ".":
                    in_data = False
                    folder = self.server.folder
                    name = os.path.join(folder, "%d.eml" % len(os.listdir(folder)))
                    with open(name, "w") as out:
                        out.write("\n".join(data) + "\n")
                    data = []
                    self.reply("250 queued")
                else:
                    data.append(line[1:] if line.startswith("..") else line)
                continue
            verb = line.split(" ", 1)[0].upper()
            if verb == "DATA":
                in_data = True
                self.reply("354 end with .")
            elif verb == "QUIT":
                self.reply("221 bye")
                return
            elif verb in ("EHLO", "HELO"):
                self.reply("250 sink")
            else:
                self.reply("250 ok")


if __name__ == "__main__":
    port, folder = int(sys.argv[1]), sys.argv[2]
    os.makedirs(folder, exist_ok=True)
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    server = socketserver.ThreadingTCPServer(("127.0.0.1", port), Handler)
    server.folder = folder
    server.serve_forever()
