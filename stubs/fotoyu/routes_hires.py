"""FotoYu stand-in: hi-res resend requests (not the real FotoYu API). The resend list of each
account (seed: resend.json) is what buyers asked in full size. A resend asks for a storage link,
PUTs the original to it, then registers it; the request then leaves the list."""
import json, os, secrets

def register(app):
    seed = os.path.join(os.path.dirname(os.path.abspath(__file__)), "resend.json")
    if "resend" not in app.state:
        with open(seed, encoding="utf-8") as f:
            app.state["resend"] = json.load(f)
    links = app.state.setdefault("resend_links", {})       # storage path -> content_id
    stored = app.state.setdefault("resend_storage", {})     # storage path -> bytes received

    def requests_of(req):
        account = app.user_for(req)
        return None if account is None else app.state["resend"].setdefault(account["username"], [])

    def resend_list(req):  # GET /gs/v5/creations?filter=resend, handed over by routes_creations.py
        items = requests_of(req)
        if items is None:
            return 401, {"message": "Unauthorized"}
        page = max(1, int(req.query.get("page", "1") or 1))
        limit = max(1, int(req.query.get("limit", "100") or 100))
        rows = sorted(items, key=lambda r: r["title"], reverse=req.query.get("sort_dir") == "desc")
        return 200, {"result": rows[(page - 1) * limit: page * limit]}

    def resend_link(req):
        items = requests_of(req)
        if items is None:
            return 401, {"message": "Unauthorized"}
        body = req.json() or {}
        content_id = str(body.get("content_id", ""))
        if not any(r["content_id"] == content_id for r in items):
            return 404, {"message": "Permintaan resend tidak ditemukan"}
        content = body.get("content") or {}
        if not content.get("size") or content.get("extension") not in ("jpg", "jpeg", "png"):
            return 422, {"message": "content size/extension wajib"}
        path = "/storage/resend/%s/%s.%s" % (content_id, secrets.token_hex(6), content["extension"])
        links[path] = content_id
        return 200, {"result": {"resend_link": app.base_url + path + "?signature=" + secrets.token_hex(8)}}

    def storage_put(req):
        if req.path not in links:
            return 403, "unknown upload link"
        if not req.body:
            return 400, "empty body"
        stored[req.path] = len(req.body)
        return 200, ""

    def resend(req):
        items = requests_of(req)
        if items is None:
            return 401, {"message": "Unauthorized"}
        body = req.json() or {}
        content_id = str(body.get("content_id", ""))
        path = str(body.get("content", "")).replace(app.base_url, "", 1)
        if links.get(path) != content_id or path not in stored:
            return 422, {"message": "File original belum diunggah ke link resend"}
        if not any(r["content_id"] == content_id for r in items):
            return 404, {"message": "Permintaan resend tidak ditemukan"}
        items[:] = [r for r in items if r["content_id"] != content_id]
        app.state.setdefault("resent", []).append({"content_id": content_id, "size": stored[path]})
        return 200, {"message": "Resend berhasil", "result": {"content_id": content_id}}

    app.state["resend_handler"] = resend_list
    app.route("POST", "/gs/v2/creations/resend/link", resend_link)
    app.route("PUT", r"/storage/resend/[^/]+/[^/]+", storage_put)
    app.route("POST", "/gs/v2/creations/resend", resend)
