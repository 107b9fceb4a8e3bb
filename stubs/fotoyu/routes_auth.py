"""FotoYu stand-in: sign-in, the signed-in account and its avatar (not the real FotoYu API)."""
import hashlib
import struct
import zlib

PUBLIC_FIELDS = ("username", "email", "full_name", "nickname", "currency_id", "is_verified", "location", "photo")

def account_json(account, base_url=""):
    data = {k: account[k] for k in PUBLIC_FIELDS if k in account}
    data.setdefault("photo", f"{base_url}/member/v1/avatar/{account['username']}.png")
    return data

def avatar_png(username, size=64):
    """A plain square PNG in a colour taken from the username."""
    rgb = hashlib.sha256(username.encode()).digest()[:3]
    raw = b"".join(b"\x00" + rgb * size for _ in range(size))
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    header = struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b"")

def register(app):
    def login(req):
        body = req.json() or {}
        ident = str(body.get("identifier", "")).strip().lower()
        account = next((a for a in app.state.get("accounts", [])
                        if ident in (a["username"].lower(), a["email"].lower())), None)
        if account is None or body.get("password") != account["password"]:
            return 401, {"message": "Identifier atau password salah"}
        if account.get("authenticator"):
            # The client sends the authenticator code under a key of its own choosing; any
            # 6-digit value in the body other than the credentials is taken as the code.
            codes = [str(v) for k, v in body.items() if k not in ("identifier", "password", "mfa_method")]
            if not codes:
                return 200, {"message": "Masukkan kode authenticator (MFA) untuk melanjutkan"}
            if account.get("authenticator_code") not in codes:
                return 401, {"message": "Kode authenticator salah"}
        token = app.issue_token(account["username"])
        return 200, {"result": {"access_token": token, "refresh_token": "r-" + token,
                                "member": account_json(account, app.base_url)}}

    def self_profile(req):
        account = app.user_for(req)
        if account is None:
            return 401, {"message": "Unauthorized"}
        return 200, {"result": account_json(account, app.base_url)}

    def avatar(req):
        name = req.match.group(1)
        if not any(a["username"] == name for a in app.state.get("accounts", [])):
            return 404, {"message": "Not found"}
        return 200, avatar_png(name), {"Content-Type": "image/png"}

    app.route("POST", "/oauth/v4/login", login)
    app.route("GET", r"/member/v1/avatar/(\w+)\.png", avatar)
    app.route("POST", "/gs/v2/auth/login", login)
    app.route("GET", "/member/v1/gs/auth/self", self_profile)
    app.route("GET", "/", lambda req: (200, {"message": "FotoYu stand-in"}))
