#!/usr/bin/env python3
# Stands in for the app's currency backend (http://203.0.113.10, which cannot be reached here): answers
# GET /appBackend/api/CurrencyExchangeRateRecords/ with the JSON array of exchange-rate records stored in
# currency_records.json (or the file named as the second argument), sent as stored. Oldest record first; the app
# shows the last one.
# Usage: python3 currency_server.py PORT [RECORDS.json]
#        then run the app/tests with -Dquasanix.currency.base=http://127.0.0.1:PORT/
# Python 3 standard library only.
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PATH = "/appBackend/api/CurrencyExchangeRateRecords/"
RECORDS = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)),
                                                            "currency_records.json")


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        # The app joins its base and the path with a double slash: fold repeated slashes.
        path = re.sub("/+", "/", self.path.split("?", 1)[0])
        if path.rstrip("/") != PATH.rstrip("/"):
            self.send_error(404)
            return
        with open(RECORDS, "rb") as f:
            body = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        sys.stderr.write("currency_server: " + fmt % args + "\n")


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("currency_server listening on 127.0.0.1:%d" % server.server_port, flush=True)
    server.serve_forever()
