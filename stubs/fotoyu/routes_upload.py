"""FotoYu stand-in: uploading new creations (not the real FotoYu API). A client asks for a storage
link, PUTs the file to it, then registers the creation in a FotoTree under the link's object URL;
the creation joins state["creations"], where the dashboard, ranking and hi-res routes read it. A
file whose signature the account already registered is answered as a duplicate."""
import hashlib, secrets, uuid
from datetime import datetime, timezone

def register(app):
    links = app.state.setdefault("upload_links", {})      # upload key -> {"signature", "size", "username"}
    stored = app.state.setdefault("upload_storage", {})   # upload key -> bytes received
    creations = app.state.setdefault("creations", [])

    def link(req):
        account = app.user_for(req)
        if account is None:
            return 401, {"message": "Unauthorized"}
        contents = (req.json() or {}).get("contents") or []
        if not contents or not contents[0].get("signature") or not contents[0].get("size"):
            return 422, {"message": "contents signature/size wajib"}
        out = []
        for content in contents:
            key = secrets.token_hex(12)
            links[key] = {"signature": str(content["signature"]).lower(), "size": int(content["size"]),
                          "username": account["username"], "grant": secrets.token_hex(8)}
            # A signed URL: the object's URL plus a grant that only the PUT needs.
            out.append({"upload_url": f"{app.base_url}/upload-storage/{key}?grant={links[key]['grant']}",
                        "upload_key": key})
        return 200, {"result": {"contents": out}}

    def put(req):
        key = req.match.group(1)
        wanted = links.get(key)
        if wanted is None or req.query.get("grant") != wanted["grant"]:
            return 403, "AccessDenied"
        if len(req.body) != wanted["size"] or hashlib.md5(req.body).hexdigest() != wanted["signature"]:
            return 400, "BadDigest"
        stored[key] = req.body
        return 200, ""

    def create(req):
        account = app.user_for(req)
        if account is None:
            return 401, {"message": "Unauthorized"}
        body = req.json() or {}
        contents = body.get("contents") or []
        tag_ids = body.get("tag_ids") or []
        if not contents or not tag_ids:
            return 422, {"message": "contents dan tag_ids wajib"}
        content = contents[0]
        key = str(content.get("upload_key", ""))
        signature = str(content.get("signature", "")).lower()
        if any(c.get("signature") == signature and c.get("username") == account["username"] for c in creations):
            return 409, {"message": "Content already exist"}
        if key not in stored or links[key]["signature"] != signature:
            return 422, {"message": "File belum di-upload ke storage"}
        if content.get("content") != f"{app.base_url}/upload-storage/{key}":
            return 422, {"message": "content harus URL objek storage"}
        now = datetime.now(timezone.utc).isoformat().replace("+00:00", "Z")
        extension = str(content.get("extension", "jpg")).lower()
        creation = {
            "id": str(uuid.uuid4()), "content_id": str(uuid.uuid4()), "title": content.get("title", ""),
            "tag_id": str(tag_ids[0]), "tree_id": str(tag_ids[0]), "created_at": now,
            "original_at": body.get("original_at") or now,
            "content_type": "video" if extension in ("mp4", "mov", "m4v", "webm", "avi", "mkv") else "photo",
            "extension": extension, "width": content.get("width", 0), "height": content.get("height", 0),
            "size": content.get("size", 0), "signature": signature, "price": body.get("price", 0),
            "currency_id": body.get("currency_id", ""), "description": body.get("description", ""),
            "found_count": 0, "found_count_low": 0, "confirmed_count": 0, "download_count": 0,
            "creator_name": account.get("full_name") or account["username"], "username": account["username"],
        }
        creations.append(creation)
        return 200, {"result": {"creation_id": creation["id"], "content_id": creation["content_id"],
                                "title": creation["title"], "tag_id": creation["tag_id"]}}

    app.route("POST", "/gs/v3/creations/link", link)
    app.route("PUT", r"/upload-storage/([0-9a-f]+)", put)
    app.route("POST", "/gs/v4/creations", create)
