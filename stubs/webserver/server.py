#!/usr/bin/env python3
"""Stand-in for the organisation's web server, the "com_map" API at /index.php that the app
talks to (com.calrevex.app.network.NetworkApi). The real server can't be had; this one keeps its
users, groups, files, sessions and broadcasts in memory, loaded from seed.json and changed by the
requests.

Passwords reach it RSA-encrypted under a key whose private half it doesn't have, so a login
checks only that the password is one well-formed encrypted block (128 bytes, base64url) from a
known user. Every task but login and addUser needs the session cookie that login sets.

    python3 stubs/webserver/server.py [--port 80] [--seed stubs/webserver/seed.json]
"""
import argparse
import base64
import email
import email.policy
import json
import re
import secrets
import struct
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote

COOKIE_NAME = "calrevex_session"
# The app sends a keep-alive every 5 minutes; a broadcast that misses one closes
SESSION_TIMEOUT = 330
USER_PATTERN = re.compile(r"[A-Za-z0-9_.-]{3,32}")
EMAIL_PATTERN = re.compile(r"[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}")


def png(rgb, size=32):
    """A square image of one colour."""
    row = b"\x00" + bytes(rgb) * size
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * size)) + chunk(b"IEND", b""))


class State:
    def __init__(self, seed):
        self.lock = threading.Lock()
        self.users = {u["user"]: dict(u) for u in seed["users"]}
        self.groups = {g["id"]: dict(g) for g in seed["groups"]}
        self.sessions = {}      # cookie value -> user name
        self.broadcasts = {}    # (kind, channel) -> {"key", "csd0", "csd1", "seen"}
        self.conferences = {}   # room -> user ids
        self.files = {}         # path -> {"owner", "data", "preview", "viewers"}
        for f in seed.get("files", []):
            self.add_file(f["owner"], f["name"], f["content"].encode(), f.get("shared_with", []))

    def add_file(self, owner, name, data, recipients):
        name = re.sub(r"[^A-Za-z0-9_.-]", "_", name) or "file"
        path = "/files/%s/%s" % (owner, name)
        self.files[path] = {"owner": owner, "data": data, "preview": "/previews/%d.png" % len(self.files),
                            "viewers": {owner} | {r for r in recipients if r in self.users}}
        return path

    def live(self, kind, channel):
        b = self.broadcasts.get((kind, channel))
        if b and time.time() - b["seen"] > SESSION_TIMEOUT:
            del self.broadcasts[(kind, channel)]
            b = None
        return b


class Handler(BaseHTTPRequestHandler):
    state = None
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        self.handle_request(b"")

    def do_POST(self):
        self.handle_request(self.rfile.read(int(self.headers.get("Content-Length", 0))))

    def handle_request(self, body):
        path, _, query = self.path.partition("?")
        path = "/" + path.lstrip("/")
        params = {k: v[-1] for k, v in parse_qs(query, keep_blank_values=True).items()}
        params["users[]"] = parse_qs(query).get("users[]", [])
        files = {}
        ctype = self.headers.get("Content-Type", "")
        if ctype.startswith("multipart/form-data"):
            message = email.message_from_bytes(b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + body,
                                               policy=email.policy.HTTP)
            for part in message.iter_parts():
                name = part.get_param("name", header="content-disposition")
                if part.get_filename():
                    files[name] = (part.get_filename(), part.get_payload(decode=True))
                else:
                    params[name] = part.get_payload(decode=True).decode()
        elif body:
            params.update({k: v[-1] for k, v in parse_qs(body.decode(), keep_blank_values=True).items()})
        with self.state.lock:
            try:
                self.route(path, params, files)
            except KeyError as missing:
                self.reply("missing " + str(missing), 400)

    def session_user(self):
        for part in self.headers.get("Cookie", "").split(";"):
            name, _, value = part.strip().partition("=")
            if name == COOKIE_NAME and value in self.state.sessions:
                return self.state.users[self.state.sessions[value]]
        return None

    def reply(self, text, status=200, content_type="text/html; charset=utf-8", headers=()):
        data = text if isinstance(text, bytes) else text.encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        for header in headers:
            self.send_header(*header)
        self.end_headers()
        self.wfile.write(data)

    def json(self, value):
        self.reply(json.dumps(value), content_type="application/json; charset=utf-8")

    def route(self, path, p, files):
        s = self.state
        if path.startswith("/images/") and path.endswith(".png"):
            user = s.users.get(path[len("/images/"):-4])
            return self.reply(png((user["id"] * 70 % 256, 120, 200)), content_type="image/png") if user \
                else self.reply("not found", 404)
        if path.startswith("/previews/"):
            return self.reply(png((90, 160, 90)), content_type="image/png")
        if path != "/index.php" and path not in s.files:
            return self.reply("not found", 404)
        task = p.get("task", "")
        if task == "user.login":
            return self.login(p["user"], p["password"])
        if task == "user.addUser":
            return self.add_user(p)
        if path == "/index.php" and "user" in p and "passw" in p and "option" not in p:
            return self.map_page(p["user"], p["passw"])
        me = self.session_user()
        if me is None:
            return self.reply("not logged in", 403)
        if path in s.files:
            f = s.files[path]
            return self.reply(f["data"], content_type="application/octet-stream") if me["user"] in f["viewers"] \
                else self.reply("not found", 404)
        if task == "user.loginStatus":
            return self.reply(str(me["id"] if me["approved"] else 0))
        if task == "user.checkUser":
            return self.reply("1" if me["approved"] else "0")
        if p.get("view") == "users":
            return self.json([{"id": u["id"], "user": u["user"], "domain": self.domain(),
                               "dial_out_permission": u.get("dial_out_permission", 0),
                               "image": "images/%s.png" % u["user"]}
                              for u in s.users.values() if u["approved"]])
        if p.get("view") == "groups":
            return self.json([{"id": g["id"], "name": g["name"], "description": g["description"],
                               "has_ptt": int(s.live("ptt", g["id"]) is not None),
                               "has_ptv": int(s.live("ptv", g["id"]) is not None)} for g in s.groups.values()])
        if task == "group.getUsers":
            return self.json([{"user": m} for m in s.groups[int(p["id"])]["members"]])
        if task == "map.conference":
            room = 1000 + len(s.conferences) + 1
            s.conferences[room] = [int(i) for i in p["users[]"]] + [me["id"]]
            return self.reply("sip:conf_%d@%s" % (room, self.domain()))
        if task == "user.setLocation":
            me["location"] = [float(p["lat"]), float(p["lon"])]
            return self.reply("OK")
        if task == "user.setOnline":
            me["loc_ip"], me["online"] = p["loc_ip"], time.time()
            return self.reply("OK")
        if task == "user.message":
            return self.reply("OK")
        if task in ("user.uploadFile", "user.uploadFileMultiple", "map.uploadImage"):
            name, data = files["file_to_upload"]
            recipients = p.get("recipient", p.get("recipients", "")).split(",")
            path = s.add_file(me["user"], name, data, recipients)
            return self.reply("%s sent a file: http://%s%s" % (me["user"], self.domain(), quote(path)))
        if task == "user.getFiles":
            listing = [{"path": path, "size": len(f["data"]) / 1048576.0,
                        "owner": None if f["owner"] == me["user"] else f["owner"], "preview": f["preview"]}
                       for path, f in s.files.items() if me["user"] in f["viewers"]]
            return self.json(listing + [{"limit": me.get("limit")}])
        if task == "user.deleteFile":
            f = s.files.get(p["file"])
            if f and f["owner"] == me["user"]:
                del s.files[p["file"]]
            elif f:
                f["viewers"].discard(me["user"])
            return self.reply("OK")
        if task.startswith("group."):
            return self.broadcast(task[len("group."):], p)
        return self.reply("unknown task", 404)

    def domain(self):
        return self.headers.get("Host", "localhost").split(":")[0]

    def known(self, user, password):
        """Whether the user is known and the password one well-formed RSA block."""
        try:
            block = base64.urlsafe_b64decode(re.sub(r"\s", "", password) + "==")
        except ValueError:
            block = b""
        return user in self.state.users and len(block) == 128

    def login(self, user, password):
        if not self.known(user, password):
            return self.reply("login failed")
        cookie = secrets.token_hex(16)
        self.state.sessions[cookie] = user
        self.reply(secrets.token_hex(16), headers=[("Set-Cookie", "%s=%s; Path=/" % (COOKIE_NAME, cookie))])

    def add_user(self, p):
        users = self.state.users.values()
        blamed = []
        if p["username"] in self.state.users:
            blamed.append({"field": "USERNAME", "error": "IS_USED"})
        elif not USER_PATTERN.fullmatch(p["username"]):
            blamed.append({"field": "USERNAME", "error": "IS_INVALID"})
        if len(p["password"]) < 6:
            blamed.append({"field": "PASSWORD", "error": "IS_INVALID"})
        if not p["name"].strip():
            blamed.append({"field": "NAME", "error": "IS_INVALID"})
        if not EMAIL_PATTERN.fullmatch(p["email"]):
            blamed.append({"field": "EMAIL", "error": "IS_INVALID"})
        elif any(u.get("email") == p["email"] for u in users):
            blamed.append({"field": "EMAIL", "error": "IS_USED"})
        if blamed:
            return self.json(blamed)
        self.state.users[p["username"]] = {"id": max(u["id"] for u in users) + 1, "user": p["username"],
                                           "name": p["name"], "email": p["email"], "approved": False,
                                           "dial_out_permission": 0, "limit": 10}
        self.reply("APPLICATION ACCEPTED")

    def broadcast(self, action, p):
        s = self.state
        channel = int(p["channel"])
        kind = action[-3:]
        if action in ("start_ptt", "start_ptv"):
            s.broadcasts[(kind, channel)] = {"key": p["key"], "csd0": p.get("csd0"), "csd1": p.get("csd1"),
                                             "seen": time.time()}
            return self.reply("OK")
        if action == "keepalive":
            for k in ("ptt", "ptv"):
                if s.live(k, channel):
                    s.broadcasts[(k, channel)]["seen"] = time.time()
            return self.reply("OK")
        live = s.live(kind, channel)
        if action == "join_ptt":
            return self.reply(live["key"] if live else "ERROR")
        if action == "join_ptv":
            return self.json({"aes": live["key"], "csd0": live["csd0"], "csd1": live["csd1"]}) if live \
                else self.reply("ERROR")
        if action in ("stop_ptt", "stop_ptv"):
            if live:
                del s.broadcasts[(kind, channel)]
            return self.reply("OK" if live else "ERROR")
        return self.reply("unknown task", 404)

    def map_page(self, user, passw):
        if not self.known(user, passw):
            return self.reply("<html><body>Login failed</body></html>", 403)
        rows = []
        for u in self.state.users.values():
            if u["approved"] and u["user"] != user:
                where = "%.5f,%.5f" % tuple(u["location"]) if u.get("location") else ""
                rows.append("<li>%s %s <button onclick=\"JSInterface.callOne('%s')\">Call</button>"
                            "<button onclick=\"JSInterface.messageOne('%s')\">Message</button>%s</li>"
                            % (u["user"], where, u["user"], u["user"],
                               "<button onclick=\"JSInterface.geoMessage('Lat: %s')\">Send place</button>" % where
                               if where else ""))
        everyone = ",".join(u["user"] for u in self.state.users.values() if u["approved"] and u["user"] != user)
        groups = ["<li>%s <button onclick=\"JSInterface.callGroup(%d)\">Call</button>"
                  "<button onclick=\"JSInterface.startPTTOnGroupChannel(%d)\">PTT</button></li>"
                  % (g["name"], g["id"], g["id"]) for g in self.state.groups.values()]
        page = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Map</title></head><body>"
                "<h2>Users</h2><ul>%s</ul><h2>Groups</h2><ul>%s</ul>"
                "<button onclick=\"JSInterface.instantMessageMultiple('%s', prompt('Message'))\">Message all</button>"
                "<button onclick=\"JSInterface.startPTTOnUserList('%s')\">PTT all</button>"
                "<button onclick=\"JSInterface.pickImage('/index.php?option=com_map&amp;task=map.uploadImage',"
                " 'imageUploaded')\">Upload image</button>"
                "<p id=\"status\"></p><script>function imageUploaded() {"
                " document.getElementById('status').textContent = 'Image uploaded'; }</script></body></html>"
                % ("".join(rows), "".join(groups), everyone, everyone))
        self.reply(page)

    def log_message(self, fmt, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=80)
    parser.add_argument("--seed", default=__file__.rsplit("/", 1)[0] + "/seed.json")
    args = parser.parse_args()
    with open(args.seed) as seed:
        Handler.state = State(json.load(seed))
    server = ThreadingHTTPServer(("", args.port), Handler)
    print("listening on port %d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
