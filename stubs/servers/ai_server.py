#!/usr/bin/env python3
# Stands in for Baidu AI Cloud (https://aip.baidubce.com), which cannot be reached here: a small local server that
# answers the paths and JSON shapes the app's AI kit uses (OCR, table OCR, animal recognition, text translation).
# OCR and table OCR do real recognition with Debian's tesseract-ocr (a PDF page is made an image with poppler's
# pdftoppm first); animal classification and translation are plain stand-ins answering from the request they get.
# Usage: python3 ai_server.py PORT   then run the app/tests with -Dquasanix.ai.base=http://127.0.0.1:PORT
# Python 3 standard library only; needs tesseract (tesseract-ocr, tesseract-ocr-eng), pdftoppm (poppler-utils) and,
# for JPEG pictures sent to the animal endpoint, djpeg (libjpeg-turbo-progs).
import base64
import colorsys
import hashlib
import hmac
import json
import os
import secrets
import struct
import subprocess
import sys
import tempfile
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

# Tokens are signed, so they stay valid across restarts (the app caches them for 25 days).
KEY = os.environ.get("AI_SERVER_KEY", "quasanix-local-ai").encode()
TOKEN_LIFE = 30 * 24 * 3600


def issue_token():
    body = "24.%s.%d" % (secrets.token_hex(8), int(time.time()) + TOKEN_LIFE)
    return body + "." + hmac.new(KEY, body.encode(), hashlib.sha256).hexdigest()[:32]


def token_ok(token):
    body, _, sig = (token or "").rpartition(".")
    if not body or not hmac.compare_digest(sig, hmac.new(KEY, body.encode(), hashlib.sha256).hexdigest()[:32]):
        return False
    try:
        return int(body.rsplit(".", 1)[1]) > time.time()
    except ValueError:
        return False


def log_id():
    return int(time.time() * 1000) * 1000 + secrets.randbelow(1000)


class ApiError(Exception):
    def __init__(self, code, msg):
        super().__init__(msg)
        self.code, self.msg = code, msg


# ---------------------------------------------------------------- pictures
def picture_file(form, workdir):
    """The request's picture as an image file: the 'image' field, or page pdf_file_num of 'pdf_file'."""
    if form.get("image"):
        data = b64(form["image"])
        path = os.path.join(workdir, "in.img")
        with open(path, "wb") as f:
            f.write(data)
        return path
    if form.get("pdf_file"):
        pdf = os.path.join(workdir, "in.pdf")
        with open(pdf, "wb") as f:
            f.write(b64(form["pdf_file"]))
        try:
            page = int(form.get("pdf_file_num") or 1)
        except ValueError:
            raise ApiError(216100, "invalid param")
        if page < 1:
            raise ApiError(216100, "invalid param")
        out = os.path.join(workdir, "page")
        r = subprocess.run(["pdftoppm", "-f", str(page), "-l", str(page), "-r", "150", "-png", "-singlefile",
                            pdf, out], capture_output=True)
        if r.returncode != 0 or not os.path.exists(out + ".png"):
            raise ApiError(216201, "image format error")
        return out + ".png"
    raise ApiError(216101, "not enough param")


def b64(text):
    try:
        data = base64.b64decode(text, validate=False)
    except Exception:
        raise ApiError(216201, "image format error")
    if not data:
        raise ApiError(216200, "empty image")
    return data


def tesseract(path, *extra):
    r = subprocess.run(["tesseract", path, "stdout", *extra], capture_output=True, text=True)
    if r.returncode != 0:
        raise ApiError(216201, "image format error")
    return r.stdout


def ocr_lines(path):
    return [line.strip() for line in tesseract(path).splitlines() if line.strip()]


def tsv_words(path):
    """Word boxes from tesseract's TSV: (left, top, width, height, text)."""
    rows = tesseract(path, "tsv").splitlines()
    words = []
    for row in rows[1:]:
        c = row.split("\t")
        if len(c) < 12 or c[0] != "5" or not c[11].strip():
            continue
        words.append((int(c[6]), int(c[7]), int(c[8]), int(c[9]), c[11].strip()))
    return words


def table_cells(words):
    """Cells of one table: words grouped into rows by vertical overlap, into cells by x gaps, and cells given
    columns by clustering their left edges over all rows."""
    rows = []
    for w in sorted(words, key=lambda w: w[1]):
        centre = w[1] + w[3] / 2
        for r in rows:
            if r["top"] <= centre <= r["bottom"]:
                r["words"].append(w)
                break
        else:
            rows.append({"top": w[1], "bottom": w[1] + w[3], "words": [w]})
    heights = sorted(w[3] for w in words) or [10]
    gap = 1.5 * heights[len(heights) // 2]
    cells = []  # (row, left, text)
    for ri, r in enumerate(rows):
        ws = sorted(r["words"])
        cur = [ws[0]]
        for w in ws[1:]:
            prev = cur[-1]
            if w[0] - (prev[0] + prev[2]) > gap:
                cells.append((ri, cur[0][0], " ".join(x[4] for x in cur)))
                cur = [w]
            else:
                cur.append(w)
        cells.append((ri, cur[0][0], " ".join(x[4] for x in cur)))
    lefts = sorted(c[1] for c in cells)
    starts = []
    for x in lefts:
        if not starts or x - starts[-1][-1] > gap:
            starts.append([x])
        else:
            starts[-1].append(x)
    def col(x):
        return min(range(len(starts)), key=lambda i: abs(sum(starts[i]) / len(starts[i]) - x))
    return [{"words": t, "row_start": r, "row_end": r + 1, "col_start": col(x), "col_end": col(x) + 1}
            for r, x, t in cells]


def png_pixels(data):
    """(width, height, list of (r, g, b)) of an 8-bit non-interlaced PNG, standard library only."""
    pos, idat, plte = 8, b"", None
    w = h = depth = ctype = None
    while pos < len(data):
        length, kind = struct.unpack(">I4s", data[pos:pos + 8])
        chunk = data[pos + 8:pos + 8 + length]
        pos += 12 + length
        if kind == b"IHDR":
            w, h, depth, ctype, _, _, interlace = struct.unpack(">IIBBBBB", chunk)
            if depth != 8 or interlace:
                return None
        elif kind == b"PLTE":
            plte = chunk
        elif kind == b"IDAT":
            idat += chunk
    channels = {0: 1, 2: 3, 3: 1, 4: 2, 6: 4}.get(ctype)
    if not channels:
        return None
    raw = zlib.decompress(idat)
    stride = w * channels
    prev = bytearray(stride)
    pixels, i = [], 0
    for _ in range(h):
        f, line = raw[i], bytearray(raw[i + 1:i + 1 + stride])
        i += 1 + stride
        for x in range(stride):
            a = line[x - channels] if x >= channels else 0
            b, c = prev[x], prev[x - channels] if x >= channels else 0
            if f == 1:
                line[x] = (line[x] + a) & 255
            elif f == 2:
                line[x] = (line[x] + b) & 255
            elif f == 3:
                line[x] = (line[x] + (a + b) // 2) & 255
            elif f == 4:
                p = a + b - c
                pa, pb, pc = abs(p - a), abs(p - b), abs(p - c)
                line[x] = (line[x] + (a if pa <= pb and pa <= pc else b if pb <= pc else c)) & 255
        prev = line
        for x in range(0, stride, channels):
            if ctype == 3:
                k = line[x] * 3
                pixels.append(tuple(plte[k:k + 3]))
            elif channels <= 2:
                pixels.append((line[x],) * 3)
            else:
                pixels.append(tuple(line[x:x + 3]))
    return pixels


def jpeg_pixels(path):
    r = subprocess.run(["djpeg", "-pnm", "-scale", "1/8", path], capture_output=True)
    if r.returncode != 0:
        return None
    parts = r.stdout.split(maxsplit=4)  # P6 w h maxval data
    if len(parts) < 5:
        return None
    body = parts[4]
    if parts[0] == b"P5":
        return [(v, v, v) for v in body]
    return [tuple(body[i:i + 3]) for i in range(0, len(body) - 2, 3)]


def dominant_colour(path):
    with open(path, "rb") as f:
        data = f.read()
    if data.startswith(b"\x89PNG"):
        pixels = png_pixels(data)
    elif data.startswith(b"\xff\xd8"):
        pixels = jpeg_pixels(path)
    else:
        pixels = None
    if not pixels:
        raise ApiError(216201, "image format error")
    step = max(1, len(pixels) // 20000)
    buckets = {}
    for p in pixels[::step]:
        key = (p[0] // 32, p[1] // 32, p[2] // 32)
        buckets[key] = buckets.get(key, 0) + 1
    key, count = max(buckets.items(), key=lambda kv: kv[1])
    share = count / max(1, len(pixels[::step]))
    return tuple(v * 32 + 16 for v in key), share


# Colour family -> animals of that colouring (a plain stand-in for a classifier).
ANIMALS = {
    "white": ["Polar bear", "Snowy owl", "Arctic fox"],
    "black": ["Black panther", "Raven", "Black cat"],
    "grey": ["Elephant", "Wolf", "Koala"],
    "red": ["Red panda", "Cardinal", "Red fox"],
    "orange": ["Tiger", "Orangutan", "Goldfish"],
    "yellow": ["Lion", "Giraffe", "Canary"],
    "green": ["Tree frog", "Parrot", "Iguana"],
    "blue": ["Blue jay", "Peacock", "Blue whale"],
    "purple": ["Purple emperor butterfly", "Purple starling", "Sea urchin"],
    "brown": ["Brown bear", "Deer", "Horse"],
}


def colour_family(rgb):
    h, l, s = colorsys.rgb_to_hls(*(v / 255 for v in rgb))
    if s < 0.2 or l > 0.92 or l < 0.08:
        return "white" if l > 0.75 else "black" if l < 0.25 else "grey"
    deg = h * 360
    if deg < 20 or deg >= 330:
        return "red" if l > 0.3 else "brown"
    if deg < 45:
        return "orange" if l > 0.45 else "brown"
    if deg < 70:
        return "yellow"
    if deg < 170:
        return "green"
    if deg < 260:
        return "blue"
    return "purple"


def classify(path, top_num, baike_num):
    rgb, share = dominant_colour(path)
    family = colour_family(rgb)
    names = ANIMALS[family]
    first = round(0.5 + 0.45 * share, 4)
    result = []
    for i, name in enumerate(names[:max(1, top_num)]):
        item = {"name": name, "score": "%.6f" % (first / (i + 1))}
        if i < baike_num:
            slug = name.replace(" ", "_")
            item["baike_info"] = {
                "baike_url": "https://en.wikipedia.org/wiki/" + slug,
                "description": "%s: an animal often seen in %s colours (dominant colour of the picture: #%02x%02x%02x)."
                               % (name, family, *rgb),
            }
        else:
            item["baike_info"] = {}
        result.append(item)
    return result


# ---------------------------------------------------------------- HTTP
class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("ai_server: " + (fmt % args) + "\n")

    def send_json(self, obj, status=200):
        body = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json;charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.do_POST()

    def do_POST(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        path = url.path.rstrip("/")
        try:
            if path == "/oauth/2.0/token":
                return self.token(query)
            if not token_ok(query.get("access_token")):
                return self.send_json({"error_code": 110, "error_msg": "Access token invalid or no longer valid",
                                       "log_id": log_id()})
            if path == "/rpc/2.0/mt/texttrans/v1":
                return self.translate(raw)
            form = {k: v[0] for k, v in parse_qs(raw.decode("latin-1"), keep_blank_values=True).items()}
            with tempfile.TemporaryDirectory() as workdir:
                if path == "/rest/2.0/ocr/v1/general_basic":
                    lines = ocr_lines(picture_file(form, workdir))
                    return self.send_json({"words_result": [{"words": s} for s in lines],
                                           "words_result_num": len(lines), "log_id": log_id()})
                if path == "/rest/2.0/ocr/v1/table":
                    cells = table_cells(tsv_words(picture_file(form, workdir)))
                    tables = [{"header": [], "body": cells, "footer": []}] if cells else []
                    return self.send_json({"tables_result": tables, "table_num": len(tables), "log_id": log_id()})
                if path == "/rest/2.0/image-classify/v1/animal":
                    if not form.get("image"):
                        raise ApiError(216101, "not enough param")
                    result = classify(picture_file(form, workdir), int(form.get("top_num") or 6),
                                      int(form.get("baike_num") or 0))
                    return self.send_json({"result": result, "log_id": log_id()})
            self.send_json({"error_code": 3, "error_msg": "Unsupported openapi method", "log_id": log_id()})
        except ApiError as e:
            self.send_json({"error_code": e.code, "error_msg": e.msg, "log_id": log_id()})

    def token(self, query):
        if query.get("grant_type") != "client_credentials":
            return self.send_json({"error": "unsupported_grant_type", "error_description": "unsupported grant type"},
                                  400)
        if not query.get("client_id") or not query.get("client_secret"):
            return self.send_json({"error": "invalid_client", "error_description": "unknown client id"}, 401)
        self.send_json({"access_token": issue_token(), "expires_in": TOKEN_LIFE, "refresh_token": issue_token(),
                        "scope": "public brain_all_scope", "session_key": secrets.token_hex(16),
                        "session_secret": secrets.token_hex(16)})

    def translate(self, raw):
        try:
            req = json.loads(raw.decode("utf-8") or "{}")
        except ValueError:
            req = {}
        q = req.get("q")
        if not q:
            return self.send_json({"error_code": "31001", "error_msg": "param q is empty", "log_id": log_id()})
        to, src = req.get("to") or "en", req.get("from") or "auto"
        if src == "auto":
            src = "en" if all(ord(ch) < 128 for ch in q) else "zh"
        trans = [{"src": line, "dst": "[%s] %s" % (to, line)} for line in q.split("\n")]
        self.send_json({"result": {"from": src, "to": to, "trans_result": trans}, "log_id": log_id()})


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8790
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("ai_server listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
