#!/usr/bin/env python3
"""Stand-in for the meeting backend the app talks to (the real one can't be had here).

Python 3 standard library only. It serves, under /tvm/, the HTTP JSON API the app posts to and the
WebSocket the waiting room listens on, keeping users, SMS codes, tokens, devices and meetings in
memory and checking them as the app expects:

  request  {"ntspheader": {"version", "device", "token", "uid"}, ...}
  response {"ntspheader": {"code", "msg"}, ...}

Stub paths of its own, for runs and tests:
  GET  /tvm/stub/vcode?username=N   the last SMS code sent to N (the phone's inbox)
  GET  /tvm/stub/user?username=N    N's account as stored, with the device bound to it
  POST /tvm/stub/user               {"username", "pushAddress", "privacyPerm"}: an account's rights
  POST /tvm/stub/arrange            {"token", "title", "startTime", "endTime", "mediaType"}:
                                    a meeting arranged ahead (what the portal's arrangement page does)
  GET  /tvm/stub/app.apk            the update offered with --update-version/--update-apk

Usage: python3 stubs/server.py [--port 8080] [--media-host H] [--media-port P]
                               [--update-version N --update-apk FILE]
"""
import argparse
import base64
import binascii
import hashlib
import json
import random
import struct
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PAGE_SIZE_MAX = 50
WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"


class Backend:
    def __init__(self, media_host, media_port, update_version=None, apk=None):
        self.lock = threading.RLock()
        self.media_host = media_host
        self.media_port = media_port
        self.update_version = update_version
        self.apk = apk
        self.users = {}        # username -> user dict
        self.tokens = {}       # token -> username, the latest login of each user only
        self.old_tokens = {}   # token -> username, replaced by a later login
        self.vcodes = {}       # (username, event) -> code
        self.inbox = {}        # username -> last code sent
        self.meetings = {}     # meetingCode -> meeting dict
        self.waiters = {}      # meetingCode -> set of WebSocket waiters
        self.next_user_id = 1000
        self.next_guest_id = 900000

    # ---- users -------------------------------------------------------------------------------
    @staticmethod
    def public_user(user):
        return {k: user[k] for k in ("id", "username", "name", "header", "token", "pushAddress",
                                      "privacyPerm", "createPerm")}

    def user_by_token(self, header):
        token = (header or {}).get("token") or ""
        return self.users.get(self.tokens.get(token)) if token else None

    def token_state(self, header):
        """(user, error): error is a response for a missing, unknown or replaced token."""
        token = (header or {}).get("token") or ""
        if token in self.tokens:
            return self.users[self.tokens[token]], None
        if token in self.old_tokens:
            return None, (111, "账号已在别处登录")
        return None, (110, "请先登录")

    def login_data(self, user):
        token = binascii.hexlify(random.getrandbits(128).to_bytes(16, "big")).decode()
        for old, name in list(self.tokens.items()):
            if name == user["username"]:
                del self.tokens[old]
                self.old_tokens[old] = name
        self.tokens[token] = user["username"]
        user["token"] = token
        return {"user": self.public_user(user), "token": token,
                "host": self.media_host, "port": self.media_port}

    def send_vcode(self, username, event):
        code = "%06d" % random.randint(0, 999999)
        self.vcodes[(username, event)] = code
        self.inbox[username] = code
        print("vcode %s for %s: %s" % (event, username, code), flush=True)

    def check_vcode(self, username, event, code):
        if code and self.vcodes.get((username, event)) == code:
            del self.vcodes[(username, event)]
            return True
        return False

    # ---- meetings ----------------------------------------------------------------------------
    def new_meeting(self, compere, title, media_type, start, end):
        while True:
            code = "000%08d" % random.randint(0, 99999999)
            if code not in self.meetings:
                break
        meeting = {"meetingCode": code, "title": title, "mediaType": media_type,
                   "compereId": compere["id"], "compereName": compere["name"],
                   "startTime": start, "endTime": end, "loginManner": 2,
                   "started": False, "closed": False, "autoConnection": True, "lockBoard": True,
                   "pushFlow": False, "traces": False, "vipMeeting": 0}
        self.meetings[code] = meeting
        return meeting

    @staticmethod
    def meeting_json(meeting):
        return {k: meeting[k] for k in ("meetingCode", "title", "mediaType", "compereId",
                                         "startTime", "loginManner", "autoConnection", "lockBoard",
                                         "pushFlow", "traces", "vipMeeting")}

    def server_json(self):
        return {"host": self.media_host, "port": self.media_port}

    def member(self, header, user):
        """The id and name a caller joins under; a caller without an account is a guest."""
        if user is not None:
            return {"id": user["id"], "name": (header or {}).get("name") or user["name"]}
        self.next_guest_id += 1
        return {"id": self.next_guest_id, "name": (header or {}).get("name") or "访客%d" % self.next_guest_id}

    def start_meeting(self, meeting):
        meeting["started"] = True
        for waiter in list(self.waiters.get(meeting["meetingCode"], ())):
            waiter.send_started(self, meeting)

    # ---- the API -----------------------------------------------------------------------------
    def handle(self, path, body):
        header = body.get("ntspheader") or {}
        with self.lock:
            method = getattr(self, "api_" + path.replace("/", "_"), None)
            if method is None:
                return None
            result = method(header, body)
        code, msg, extra = result if len(result) == 3 else (result[0], result[1], {})
        response = {"ntspheader": {"code": code, "msg": msg}}
        response.update(extra)
        return response

    def api_tvmuser_vcode(self, header, body):
        username = body.get("username") or ""
        event = body.get("eventName")
        if event not in ("loginByVcode", "register", "updatePassword"):
            return 102, "参数错误"
        if len(username) != 11 or not username.isdigit():
            return 102, "手机号码格式错误"
        exists = username in self.users
        if event == "register" and exists:
            return 101, "该号码已经注册"
        if event != "register" and not exists:
            return 103, "账号尚未注册"
        self.send_vcode(username, event)
        return 200, ""

    def api_tvmuser_add(self, header, body):
        username = body.get("username") or ""
        if username in self.users:
            return 101, "该号码已经注册"
        if not self.check_vcode(username, "register", body.get("vcode")):
            return 105, "验证码错误"
        if len(body.get("password") or "") < 6 or not body.get("name"):
            return 102, "参数错误"
        self.next_user_id += 1
        user = {"id": self.next_user_id, "username": username, "password": body["password"],
                "name": body["name"], "header": "", "token": "", "pushAddress": "",
                "privacyPerm": False, "createPerm": True, "device": None}
        self.users[username] = user
        return 200, "", {"data": self.login_data(user)}

    def api_tvmuser_login(self, header, body):
        req = body.get("user") or {}
        user = self.users.get(req.get("username") or "")
        if "vcode" in req:
            if user is None:
                return 100, "账号尚未注册"
            if not self.check_vcode(user["username"], "loginByVcode", req.get("vcode")):
                return 103, "验证码错误"
        elif user is None or user["password"] != req.get("password"):
            return 100, "账号或密码错误"
        return 200, "", {"data": self.login_data(user)}

    def api_tvmuser_userInfo(self, header, body):
        user, error = self.token_state(header)
        if error:
            return error
        return 200, "", {"data": {"user": self.public_user(user),
                                  "host": self.media_host, "port": self.media_port}}

    def api_tvmuser_updatePassword(self, header, body):
        req = body.get("user") or {}
        user = self.users.get(req.get("username") or "")
        if user is None:
            return 103, "账号尚未注册"
        if not self.check_vcode(user["username"], "updatePassword", req.get("vcode")):
            return 105, "验证码错误"
        if len(req.get("password") or "") < 6:
            return 102, "密码至少6位"
        user["password"] = req["password"]
        return 200, ""

    def api_tvmuser_update(self, header, body):
        user, error = self.token_state(header)
        if error:
            return error
        name = ((body.get("user") or {}).get("name") or "").strip()
        if not name:
            return 101, "昵称不能为空"
        user["name"] = name
        return 200, ""

    def api_tvmuser_bindDevice(self, header, body):
        user, error = self.token_state(header)
        if error:
            return error
        device = body.get("device") or {}
        if not device.get("identifier"):
            return 102, "参数错误"
        user["device"] = device
        print("device %s bound to %s" % (device["identifier"], user["username"]), flush=True)
        return 200, ""

    def api_upload_imgUpload(self, header, body):
        user, error = self.token_state(header)
        if error:
            return error
        try:
            image = base64.b64decode(body.get("imgbase64Str") or "", validate=True)
        except (binascii.Error, ValueError):
            image = b""
        if body.get("type") != ".png" or not image.startswith(b"\x89PNG"):
            return 102, "图片格式错误"
        user["header"] = body["imgbase64Str"]
        return 200, ""

    def api_version_new(self, header, body):
        req = body.get("version") or {}
        if self.update_version is None or self.update_version <= int(req.get("appVersion") or 0):
            return 113, "已是最新版本"
        return 200, "", {"version": {"appVersion": self.update_version, "coerceUpdate": False,
                                     "updateExplain": "新版本",
                                     "address": "http://meeting.example:%d/tvm/stub/app.apk" % self.port}}

    def api_meeting_add(self, header, body):
        user, error = self.token_state(header)
        if error:
            return error
        req = body.get("meeting") or {}
        title = (req.get("title") or "").strip()
        if not title or req.get("mediaType") not in (0, 1):
            return 102, "参数错误"
        now = int(time.time() * 1000)
        meeting = self.new_meeting(user, title, req["mediaType"], now, now + 2 * 3600 * 1000)
        return 200, "", {"data": {"meetingCode": meeting["meetingCode"]}}

    def api_meeting_bytoken(self, header, body):
        user, error = self.token_state(header)
        if error:
            return error
        mine = [dict(self.meeting_json(m), uname=user["name"]) for m in self.meetings.values()
                if m["compereId"] == user["id"] and m["started"] and not m["closed"]]
        return 200, "", {"list": mine}

    def api_meeting_ms(self, header, body):
        user, error = self.token_state(header)
        if error:
            return error
        page_info = body.get("pageInfo") or {}
        page = max(int(page_info.get("page") or 1), 1)
        count = min(max(int(page_info.get("count") or 8), 1), PAGE_SIZE_MAX)
        mine = sorted((m for m in self.meetings.values() if m["compereId"] == user["id"] and not m["closed"]),
                      key=lambda m: (m["startTime"], m["meetingCode"]))
        total = len(mine)
        rows = [{"id": m["meetingCode"], "meetingCode": m["meetingCode"], "title": m["title"],
                 "name": m["compereName"], "compereId": m["compereId"], "startTime": m["startTime"],
                 "endTime": m["endTime"], "mediaType": 1 if m["mediaType"] == 1 else 2,
                 "loginManner": m["loginManner"], "state": "exist" if m["started"] else "created",
                 "pushFlow": m["pushFlow"], "traces": m["traces"]}
                for m in mine[(page - 1) * count:page * count]]
        return 200, "", {"data": {"pageInfo": {"page": page, "count": count, "totalCount": total,
                                               "totalPage": (total + count - 1) // count},
                                  "ms": rows}}

    def api_meeting_delete(self, header, body):
        user, error = self.token_state(header)
        if error:
            return error
        meeting = self.meetings.get((body.get("meeting") or {}).get("meetingCode") or "")
        if meeting is None or meeting["closed"]:
            return 303, "会议不存在"
        if meeting["compereId"] != user["id"]:
            return 302, "只能删除自己的会议"
        meeting["closed"] = True
        return 200, ""

    def api_meeting_into(self, header, body):
        user = self.user_by_token(header)
        req = body.get("meeting") or {}
        meeting = self.meetings.get(req.get("meetingCode") or "")
        if meeting is None or meeting["closed"]:
            return 303, "会议号码错误"
        if user is not None and user["id"] == meeting["compereId"]:
            if not meeting["started"]:
                meeting["autoConnection"] = bool(req.get("autoConnection", True))
                meeting["lockBoard"] = bool(req.get("lockBoard", True))
                self.start_meeting(meeting)
        elif not meeting["started"]:
            return 304, "会议尚未开始"
        return 200, "", {"data": {"meeting": self.meeting_json(meeting), "server": self.server_json(),
                                  "user": self.member(header, user)}}

    # ---- stub paths --------------------------------------------------------------------------
    def stub_user(self, body):
        user = self.users.get(body.get("username") or "")
        if user is None:
            return 103, "账号尚未注册"
        user["pushAddress"] = body.get("pushAddress") or ""
        user["privacyPerm"] = bool(body.get("privacyPerm"))
        return 200, ""

    def stub_arrange(self, body):
        user, error = self.token_state({"token": body.get("token")})
        if error:
            return error
        title = (body.get("title") or "").strip()
        start, end = int(body.get("startTime") or 0), int(body.get("endTime") or 0)
        if not title or start <= 0 or end <= start:
            return 102, "参数错误"
        meeting = self.new_meeting(user, title, 1 if body.get("mediaType", 1) else 0, start, end)
        return 200, "", {"data": {"meetingCode": meeting["meetingCode"]}}


class Waiter:
    """A waiting-room WebSocket: told once, with a 200 frame, when its meeting starts."""

    def __init__(self, conn, header, user):
        self.conn = conn
        self.header = header
        self.user = user
        self.lock = threading.Lock()

    def send_text(self, text):
        data = text.encode("utf-8")
        if len(data) < 126:
            head = struct.pack("!BB", 0x81, len(data))
        elif len(data) < 65536:
            head = struct.pack("!BBH", 0x81, 126, len(data))
        else:
            head = struct.pack("!BBQ", 0x81, 127, len(data))
        with self.lock:
            try:
                self.conn.sendall(head + data)
            except OSError:
                pass

    def send_started(self, backend, meeting):
        self.send_text(json.dumps({"ntspheader": {"code": 200, "msg": ""},
                                   "data": {"meeting": backend.meeting_json(meeting),
                                            "server": backend.server_json(),
                                            "user": backend.member(self.header, self.user)}},
                                  ensure_ascii=False))


def read_frame(rfile):
    """(opcode, payload) of the client's next frame; None when the connection ends."""
    head = rfile.read(2)
    if len(head) < 2:
        return None
    opcode, length = head[0] & 0x0F, head[1] & 0x7F
    if length == 126:
        length = struct.unpack("!H", rfile.read(2))[0]
    elif length == 127:
        length = struct.unpack("!Q", rfile.read(8))[0]
    mask = rfile.read(4) if head[1] & 0x80 else b"\0\0\0\0"
    payload = bytes(b ^ mask[i % 4] for i, b in enumerate(rfile.read(length)))
    return opcode, payload


class Handler(BaseHTTPRequestHandler):
    backend = None

    def log_message(self, fmt, *args):
        pass

    def send_json(self, obj, status=200):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        path = urlparse(self.path).path
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            self.send_json({"ntspheader": {"code": 102, "msg": "参数错误"}}, 400)
            return
        backend = self.backend
        if path in ("/tvm/stub/user", "/tvm/stub/arrange"):
            with backend.lock:
                result = getattr(backend, "stub_" + path.rsplit("/", 1)[1])(body)
            code, msg, extra = result if len(result) == 3 else (result[0], result[1], {})
            self.send_json(dict({"ntspheader": {"code": code, "msg": msg}}, **extra))
            return
        if not path.startswith("/tvm/"):
            self.send_error(404)
            return
        response = backend.handle(path[len("/tvm/"):], body)
        if response is None:
            self.send_error(404)
        else:
            self.send_json(response)

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        backend = self.backend
        if url.path == "/tvm/stub/user":
            with backend.lock:
                user = backend.users.get(query.get("username", ""))
                found = user and dict(backend.public_user(user), device=user["device"])
            if found is None:
                self.send_error(404)
            else:
                self.send_json(found)
        elif url.path == "/tvm/stub/vcode":
            with backend.lock:
                code = backend.inbox.get(query.get("username", ""))
            if code is None:
                self.send_error(404)
            else:
                self.send_json({"username": query["username"], "vcode": code})
        elif url.path == "/tvm/stub/app.apk" and backend.apk:
            with open(backend.apk, "rb") as f:
                data = f.read()
            self.send_response(200)
            self.send_header("Content-Type", "application/vnd.android.package-archive")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)
        elif url.path == "/tvm/websocket" and self.headers.get("Upgrade", "").lower() == "websocket":
            self.websocket(query)
        else:
            self.send_error(404)

    def websocket(self, query):
        backend = self.backend
        with backend.lock:
            token = query.get("token", "")
            user = backend.users.get(backend.tokens.get(token)) if token else None
            meeting = backend.meetings.get(query.get("meetingCode", ""))
        if token and user is None:
            self.send_error(401)
            return
        if meeting is None or meeting["closed"]:
            self.send_error(404)
            return
        accept = base64.b64encode(hashlib.sha1(
            (self.headers.get("Sec-WebSocket-Key", "") + WS_GUID).encode()).digest()).decode()
        self.send_response(101)
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept", accept)
        self.end_headers()
        self.wfile.flush()
        waiter = Waiter(self.connection, {"token": token}, user)
        code = meeting["meetingCode"]
        with backend.lock:
            backend.waiters.setdefault(code, set()).add(waiter)
            if meeting["started"]:
                waiter.send_started(backend, meeting)
        try:
            while True:
                frame = read_frame(self.rfile)
                if frame is None or frame[0] == 0x8:
                    break
                if frame[0] == 0x9:
                    with waiter.lock:
                        self.connection.sendall(struct.pack("!BB", 0x8A, len(frame[1])) + frame[1])
        except (OSError, struct.error):
            pass
        finally:
            with backend.lock:
                backend.waiters.get(code, set()).discard(waiter)
            self.close_connection = True


def main():
    parser = argparse.ArgumentParser(description="meeting backend stand-in")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--media-host", default="meeting.example",
                        help="the meeting (media) server address handed to clients")
    parser.add_argument("--media-port", type=int, default=12307)
    parser.add_argument("--update-version", type=int, help="version code of an update to offer")
    parser.add_argument("--update-apk", help="the APK file of that update")
    args = parser.parse_args()
    backend = Backend(args.media_host, args.media_port, args.update_version, args.update_apk)
    backend.port = args.port
    Handler.backend = backend
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print("meeting backend stand-in on 127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
