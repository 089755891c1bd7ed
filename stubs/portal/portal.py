#!/usr/bin/env python3
"""Stand-in for the organisation's portal (a server that can't be had here): a small working
replacement that serves the portal's API and the profiles' APK files over HTTPS.

  python3 stubs/portal/portal.py --data stubs/portal/data.json --dir target/portal [--port 443]

At start it makes, if missing, key.pem, cert.pem (self-signed for app.installer-portal.example)
and truststore.p12 (PKCS12, password changeit) in --dir, binds 127.0.0.1 and prints
"ready <port>". Its state comes only from the data file, kept in memory (each start is fresh);
a data file may preload reservations under "provisions" (so an outcome queued while the stand-in
was down can be delivered after a restart). A refresh token is spent by its renewal.
It prints one line per thing it records:
  login <ORG> <email>            | login-refused <ORG> <email> <code>
  refresh <email>                | reserve <provisionId> <ORG> <profileId> available=<n> capRemaining=<n|null>
  reserve-refused <ORG> <profileId> <code>
  outcome <provisionId> status=<s> step=<json> reason=<json>
Endpoints (JSON; errors are {"code": ..., "message": ...}):
  POST /api/auth/login {orgCode, email, password} -> {accessToken, refreshToken, expiresAt, session}
  POST /api/auth/refresh {refreshToken}            -> {accessToken, refreshToken, expiresAt}
  GET  /api/me        -> {user, organization, role, credits, apiBaseUrl, ipfsGateway}
  GET  /api/profiles  -> {profiles: [...]}
  POST /api/enrollments {profileId} -> {provisionId}   (takes a credit; 402 no_credits)
  POST /api/enrollments/<id>/outcome {status, step, reason} -> {ok: true}
  GET  /apks/<file>   -> the file from stubs/portal/apks/
"""
import argparse, json, os, secrets, ssl, subprocess, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HOST = "app.installer-portal.example"
APKS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "apks")
MEMBERSHIP = {"none": "not_member", "disabled": "member_disabled"}
MESSAGES = {
    "invalid_credentials": "The organisation code, email or password is wrong.",
    "not_member": "You are not a member of this organisation.",
    "member_disabled": "Your membership of this organisation is disabled. Ask your administrator.",
    "user_suspended": "Your account is suspended. Ask your administrator.",
    "org_suspended": "This organisation is suspended.",
    "unauthorized": "Your session has ended. Sign in again.",
    "no_credits": "No enrollment credits are left. Ask your administrator for more.",
}


def out(line):
    print(line, flush=True)


class Refused(Exception):
    def __init__(self, status, code, message=None):
        super().__init__(code)
        self.status, self.code, self.message = status, code, message or MESSAGES.get(code, code)


class Portal:
    def __init__(self, data):
        self.data, self.lock = data, threading.Lock()
        self.ttl, self.refresh_ttl = data.get("tokenTtl", 3600), data.get("refreshTtl", 30 * 86400)
        self.orgs = {o["code"].upper(): o for o in data["organizations"]}
        self.access, self.refresh = {}, {}
        # Reservations; a data file may preload some ({id: {org, profileId, user, status}}).
        self.provisions = dict(data.get("provisions", {}))

    def check(self, user, org):
        """Raises the membership and suspension refusals (403)."""
        if org["suspended"]:
            raise Refused(403, "org_suspended")
        if user.get("suspended"):
            raise Refused(403, "user_suspended")
        if user["org"].upper() != org["code"].upper() or user.get("membership", "active") != "active":
            raise Refused(403, MEMBERSHIP.get(user.get("membership"), "not_member"))

    def issue(self, user, org):
        now = int(time.time())
        a, r = secrets.token_urlsafe(24), secrets.token_urlsafe(24)
        self.access[a] = (user, org, now + self.ttl)
        self.refresh[r] = (user, org, now + self.refresh_ttl)
        return {"accessToken": a, "refreshToken": r, "expiresAt": now + self.ttl}

    def me(self, user, org):
        c = org["credits"]
        return {"user": {k: user[k] for k in ("id", "email", "name")},
                "organization": {k: org[k] for k in ("id", "code", "name")},
                "role": user["role"],
                "credits": {"available": c["available"], "capRemaining": c.get("capRemaining")},
                "apiBaseUrl": org.get("apiBaseUrl"), "ipfsGateway": org.get("ipfsGateway")}

    def login(self, b):
        code, email = str(b.get("orgCode", "")).strip().upper(), str(b.get("email", "")).strip().lower()
        org = self.orgs.get(code)
        user = next((u for u in self.data["users"] if u["email"].lower() == email), None)
        try:
            if org is None or user is None or user["password"] != b.get("password"):
                raise Refused(401, "invalid_credentials")
            self.check(user, org)
        except Refused as e:
            out(f"login-refused {code} {email} {e.code}")
            raise
        out(f"login {code} {email}")
        return dict(self.issue(user, org), session=self.me(user, org))

    def renew(self, b):
        user, org, exp = self.refresh.pop(str(b.get("refreshToken")), (None, None, 0))
        if exp < time.time():
            raise Refused(401, "unauthorized")
        self.check(user, org)
        out(f"refresh {user['email']}")
        return self.issue(user, org)

    def authed(self, header):
        token = header[7:] if header and header.startswith("Bearer ") else ""
        user, org, exp = self.access.get(token, (None, None, 0))
        if exp < time.time():
            raise Refused(401, "unauthorized")
        self.check(user, org)
        return user, org

    def reserve(self, user, org, b):
        pid = str(b.get("profileId"))
        p = next((p for p in self.data.get("profiles", {}).get(org["code"], []) if p["id"] == pid), None)
        c = org["credits"]
        try:
            if p is None:
                raise Refused(404, "profile_not_found", "This profile does not exist.")
            if not p.get("ready"):
                raise Refused(409, "profile_incomplete", "This profile is not ready for enrollment.")
            if c["available"] <= 0 or c.get("capRemaining") == 0:
                raise Refused(402, "no_credits")
        except Refused as e:
            out(f"reserve-refused {org['code']} {pid} {e.code}")
            raise
        c["available"] -= 1
        if c.get("capRemaining") is not None:
            c["capRemaining"] -= 1
        prov = "prov-" + secrets.token_hex(6)
        self.provisions[prov] = {"org": org["code"], "profileId": pid, "user": user["email"], "status": "reserved"}
        out(f"reserve {prov} {org['code']} {pid} available={c['available']} "
            f"capRemaining={json.dumps(c.get('capRemaining'))}")
        return {"provisionId": prov}

    def outcome(self, org, prov, b):
        rec = self.provisions.get(prov)
        if rec is None or rec["org"] != org["code"]:
            raise Refused(404, "not_found", "Unknown enrollment.")
        if b.get("status") not in ("succeeded", "failed", "cancelled"):
            raise Refused(400, "bad_request", "status must be succeeded, failed or cancelled.")
        rec.update(status=b["status"], step=b.get("step"), reason=b.get("reason"))
        out(f"outcome {prov} status={b['status']} step={json.dumps(b.get('step'))} reason={json.dumps(b.get('reason'))}")
        return {"ok": True}


class Handler(BaseHTTPRequestHandler):
    portal = None

    def reply(self, status, body, ctype="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_one(self, method):
        path, p = self.path.split("?")[0].rstrip("/"), self.portal
        if method == "GET" and path.startswith("/apks/"):
            f = os.path.join(APKS, os.path.basename(path))
            if not os.path.isfile(f):
                raise Refused(404, "not_found", "No such file.")
            with open(f, "rb") as fh:
                return self.reply(200, fh.read(), "application/vnd.android.package-archive")
        body = {}
        if method == "POST":
            try:
                body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
                assert isinstance(body, dict)
            except (ValueError, AssertionError):
                raise Refused(400, "bad_request", "The request body is not a JSON object.")
        if not path.startswith("/api/"):
            raise Refused(404, "not_found", "No such endpoint.")
        with p.lock:
            if (method, path) == ("POST", "/api/auth/login"):
                return self.reply(200, p.login(body))
            if (method, path) == ("POST", "/api/auth/refresh"):
                return self.reply(200, p.renew(body))
            user, org = p.authed(self.headers.get("Authorization"))
            if (method, path) == ("GET", "/api/me"):
                return self.reply(200, p.me(user, org))
            if (method, path) == ("GET", "/api/profiles"):
                return self.reply(200, {"profiles": p.data.get("profiles", {}).get(org["code"], [])})
            if (method, path) == ("POST", "/api/enrollments"):
                return self.reply(200, p.reserve(user, org, body))
            parts = path.split("/")  # ['', 'api', 'enrollments', id, 'outcome']
            if method == "POST" and len(parts) == 5 and parts[1:3] == ["api", "enrollments"] and parts[4] == "outcome":
                return self.reply(200, p.outcome(org, parts[3], body))
        raise Refused(404, "not_found", "No such endpoint.")

    def run(self, method):
        try:
            self.handle_one(method)
        except Refused as e:
            self.reply(e.status, {"code": e.code, "message": e.message})

    def do_GET(self):
        self.run("GET")

    def do_POST(self):
        self.run("POST")

    def log_message(self, fmt, *args):
        sys.stderr.write("portal: " + (fmt % args) + "\n")


class Server(ThreadingHTTPServer):
    allow_reuse_address = True
    daemon_threads = True

    def handle_error(self, request, client_address):
        sys.stderr.write(f"portal: connection error: {sys.exc_info()[1]!r}\n")


def make_certs(d):
    os.makedirs(d, exist_ok=True)
    key, cert, store = (os.path.join(d, n) for n in ("key.pem", "cert.pem", "truststore.p12"))
    if not (os.path.exists(key) and os.path.exists(cert)):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-keyout", key, "-out", cert, "-subj", "/CN=" + HOST,
                        "-addext", "subjectAltName=DNS:" + HOST], check=True, capture_output=True)
        if os.path.exists(store):
            os.remove(store)
    if not os.path.exists(store):
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "portal", "-file", cert,
                        "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit"],
                       check=True, capture_output=True)
    return key, cert


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the organisation's portal.")
    ap.add_argument("--data", required=True)
    ap.add_argument("--dir", required=True, help="where the key, certificate and trust store live")
    ap.add_argument("--port", type=int, default=443)
    a = ap.parse_args()
    key, cert = make_certs(a.dir)
    with open(a.data) as f:
        Handler.portal = Portal(json.load(f))
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    httpd = Server(("127.0.0.1", a.port), Handler)
    # The TLS handshake runs in each request's thread, so a stalled client can't block accept().
    httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True, do_handshake_on_connect=False)
    out(f"ready {httpd.server_address[1]}")
    httpd.serve_forever()


if __name__ == "__main__":
    main()
