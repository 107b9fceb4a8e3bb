"""Google sign-in stand-in (not Google's OAuth server): the authorization page signs in the first
account of data.json (or login_hint) at once and redirects to redirect_uri with a bearer token in
the fragment (implicit grant), as the app's browser sign-in expects."""
import urllib.parse

def register(app):
    def authorize(req):
        redirect = req.query.get("redirect_uri", "")
        if not redirect or req.query.get("response_type") != "token":
            return 400, {"error": "invalid_request"}
        hint = req.query.get("login_hint", "").lower()
        accounts = app.state.get("accounts", [])
        account = next((a for a in accounts if a["username"].lower() == hint), accounts[0] if accounts else None)
        if account is None:
            params = {"error": "access_denied", "state": req.query.get("state", "")}
        else:
            params = {"access_token": app.issue_token(account["username"]), "token_type": "Bearer",
                      "expires_in": "3599", "scope": req.query.get("scope", ""),
                      "state": req.query.get("state", "")}
        return 302, "", {"Location": redirect + "#" + urllib.parse.urlencode(params)}

    app.route("GET", r"/o/oauth2/v2/auth", authorize)
