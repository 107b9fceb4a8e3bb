"""FotoYu stand-in: sign-in and the signed-in account (not the real FotoYu API)."""

PUBLIC_FIELDS = ("username", "email", "full_name", "nickname", "currency_id", "is_verified", "location", "photo")

def account_json(account):
    return {k: account[k] for k in PUBLIC_FIELDS if k in account}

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
                                "member": account_json(account)}}

    def self_profile(req):
        account = app.user_for(req)
        if account is None:
            return 401, {"message": "Unauthorized"}
        return 200, {"result": account_json(account)}

    app.route("POST", "/oauth/v4/login", login)
    app.route("POST", "/gs/v2/auth/login", login)
    app.route("GET", "/member/v1/gs/auth/self", self_profile)
    app.route("GET", "/", lambda req: (200, {"message": "FotoYu stand-in"}))
