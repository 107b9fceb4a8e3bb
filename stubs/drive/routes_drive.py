"""Google Drive v3 stand-in (not Google's API): about, files list/create, resumable upload (with
md5Checksum) and permissions list/create/update/delete, for the bearer tokens routes_oauth.py hands
out. File and folder metadata is kept in memory, uploaded bytes in a temporary folder."""
import hashlib, os, re, tempfile, time, uuid

FOLDER = "application/vnd.google-apps.folder"
ROLES = ("reader", "commenter", "writer", "owner")
QUOTED = r"'((?:[^'\\]|\\.)*)'"
CLAUSES = [
    ("parent", re.compile(QUOTED + r"\s+in\s+parents")),
    ("mime", re.compile(r"mimeType\s*(=|!=)\s*" + QUOTED)),
    ("trashed", re.compile(r"trashed\s*=\s*(true|false)")),
    ("prop", re.compile(r"appProperties\s+has\s*\{\s*key\s*=\s*" + QUOTED + r"\s+and\s+value\s*=\s*" + QUOTED + r"\s*\}")),
]

def unquote(text):
    return re.sub(r"\\(.)", r"\1", text)

def error(code, reason, message):
    return code, {"error": {"code": code, "message": message, "errors": [{"reason": reason, "message": message}]}}

def parse_query(q):
    """The q clauses the app sends, joined by 'and'; None when a clause is not understood."""
    tests, pos, q = [], 0, q.strip()
    while pos < len(q):
        for kind, pattern in CLAUSES:
            m = pattern.match(q, pos)
            if m:
                break
        else:
            return None
        if kind == "parent":
            parent = unquote(m.group(1))
            tests.append(lambda f, p=parent: p in f["parents"])
        elif kind == "mime":
            equal, mime = m.group(1) == "=", unquote(m.group(2))
            tests.append(lambda f, e=equal, v=mime: (f["mimeType"] == v) == e)
        elif kind == "trashed":
            wanted = m.group(1) == "true"
            tests.append(lambda f, w=wanted: f["trashed"] == w)
        else:
            key, value = unquote(m.group(1)), unquote(m.group(2))
            tests.append(lambda f, k=key, v=value: f.get("appProperties", {}).get(k) == v)
        pos = m.end()
        rest = re.match(r"\s+and\s+|\s*$", q[pos:])
        if rest is None:
            return None
        pos += rest.end()
    return tests

def register(app):
    blobs = tempfile.mkdtemp(prefix="mimevex-drive-")
    drive = app.state.setdefault("drive", {"files": {}, "permissions": {}, "uploads": {}})

    def public(f):
        return {k: v for k, v in f.items() if k not in ("owner", "trashed")}

    def signed_in(handler):
        def wrapped(req):
            account = app.user_for(req)
            if account is None:
                return error(401, "authError", "Invalid Credentials")
            return handler(req, account)
        return wrapped

    def owned(account, file_id):
        f = drive["files"].get(file_id)
        return f if f is not None and f["owner"] == account["username"] else None

    def check_parents(account, parents):
        for p in parents:
            if p != "root" and (owned(account, p) is None or owned(account, p)["mimeType"] != FOLDER):
                return error(404, "notFound", "File not found: %s." % p)
        return None

    def new_file(account, meta, extra):
        file_id = uuid.uuid4().hex
        f = {"id": file_id, "kind": "drive#file", "name": str(meta.get("name") or "Untitled"),
             "mimeType": meta.get("mimeType") or "application/octet-stream",
             "parents": list(meta.get("parents") or ["root"]), "owner": account["username"],
             "trashed": False, "createdTime": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())}
        if meta.get("appProperties"):
            f["appProperties"] = {str(k): str(v) for k, v in meta["appProperties"].items()}
        f.update(extra)
        drive["files"][file_id] = f
        drive["permissions"][file_id] = [{"id": uuid.uuid4().hex[:20], "kind": "drive#permission", "type": "user",
                                          "role": "owner", "emailAddress": account["username"],
                                          "displayName": account.get("displayName", ""), "deleted": False}]
        return f

    def about(req, account):
        return 200, {"kind": "drive#about", "user": {"kind": "drive#user", "emailAddress": account["username"],
                                                     "displayName": account.get("displayName", "")}}

    def list_files(req, account):
        tests = parse_query(req.query.get("q", ""))
        if tests is None:
            return error(400, "invalid", "Invalid Value")
        found = [f for f in drive["files"].values()
                 if f["owner"] == account["username"] and all(t(f) for t in tests)]
        found.sort(key=(lambda f: f["name"].lower()) if req.query.get("orderBy", "").startswith("name")
                   else (lambda f: f["createdTime"]))
        size = max(1, min(int(req.query.get("pageSize") or 100), 1000))
        start = int(req.query.get("pageToken") or 0)
        reply = {"kind": "drive#fileList", "files": [public(f) for f in found[start:start + size]]}
        if start + size < len(found):
            reply["nextPageToken"] = str(start + size)
        return 200, reply

    def create_file(req, account):
        meta = req.json() or {}
        if meta.get("mimeType") != FOLDER:
            return error(400, "badContent", "Only folders are created without content; upload files.")
        refused = check_parents(account, meta.get("parents") or [])
        return refused or (200, public(new_file(account, meta, {})))

    def start_upload(req, account):
        if req.query.get("uploadType") != "resumable":
            return error(400, "invalid", "This stand-in takes uploadType=resumable only.")
        meta = req.json() or {}
        refused = check_parents(account, meta.get("parents") or [])
        if refused:
            return refused
        upload_id = uuid.uuid4().hex
        drive["uploads"][upload_id] = {"meta": meta, "owner": account["username"]}
        return 200, "", {"Location": "%s/upload/drive/v3/files?uploadType=resumable&upload_id=%s" % (app.base_url, upload_id)}

    def finish_upload(req, account):
        session = drive["uploads"].get(req.query.get("upload_id", ""))
        if session is None or session["owner"] != account["username"]:
            return error(404, "notFound", "Upload session not found.")
        del drive["uploads"][req.query["upload_id"]]
        meta = dict(session["meta"])
        meta["mimeType"] = meta.get("mimeType") or req.headers.get("Content-Type")
        f = new_file(account, meta, {"md5Checksum": hashlib.md5(req.body).hexdigest(), "size": str(len(req.body))})
        with open(os.path.join(blobs, f["id"]), "wb") as out:
            out.write(req.body)
        return 200, public(f)

    def permission_target(account, req):
        return owned(account, req.match.group("file"))

    def list_permissions(req, account):
        f = permission_target(account, req)
        if f is None:
            return error(404, "notFound", "File not found: %s." % req.match.group("file"))
        return 200, {"kind": "drive#permissionList", "permissions": drive["permissions"][f["id"]]}

    def create_permission(req, account):
        f = permission_target(account, req)
        if f is None:
            return error(404, "notFound", "File not found: %s." % req.match.group("file"))
        body = req.json() or {}
        kind, role, email = body.get("type"), body.get("role"), str(body.get("emailAddress") or "").strip()
        if role not in ROLES[:3] or kind not in ("user", "anyone") or (kind == "user" and "@" not in email):
            return error(400, "invalidSharingRequest", "Bad Request. User message: \"Invalid sharing request\"")
        permissions = drive["permissions"][f["id"]]
        same = next((p for p in permissions if p["type"] == kind and
                     (kind == "anyone" or p.get("emailAddress", "").lower() == email.lower())), None)
        if same is not None:
            same["role"] = role
            return 200, same
        permission = {"id": "anyoneWithLink" if kind == "anyone" else uuid.uuid4().hex[:20],
                      "kind": "drive#permission", "type": kind, "role": role, "deleted": False}
        if kind == "user":
            permission.update({"emailAddress": email, "displayName": email.split("@")[0]})
        permissions.append(permission)
        return 200, permission

    def find_permission(account, req):
        f = permission_target(account, req)
        if f is None:
            return None, None
        permissions = drive["permissions"][f["id"]]
        return permissions, next((p for p in permissions if p["id"] == req.match.group("perm")), None)

    def update_permission(req, account):
        permissions, permission = find_permission(account, req)
        role = (req.json() or {}).get("role")
        if permission is None:
            return error(404, "notFound", "Permission not found: %s." % req.match.group("perm"))
        if role not in ROLES[:3] or permission["role"] == "owner":
            return error(403, "insufficientFilePermissions", "The owner's role cannot be changed here.")
        permission["role"] = role
        return 200, permission

    def delete_permission(req, account):
        permissions, permission = find_permission(account, req)
        if permission is None:
            return error(404, "notFound", "Permission not found: %s." % req.match.group("perm"))
        if permission["role"] == "owner":
            return error(403, "cannotRemoveOwner", "The owner of a file cannot be removed.")
        permissions.remove(permission)
        return 204, ""

    perms = r"/drive/v3/files/(?P<file>[A-Za-z0-9_-]+)/permissions"
    app.route("GET", r"/drive/v3/about", signed_in(about))
    app.route("GET", r"/drive/v3/files", signed_in(list_files))
    app.route("POST", r"/drive/v3/files", signed_in(create_file))
    app.route("POST", r"/upload/drive/v3/files", signed_in(start_upload))
    app.route("PUT", r"/upload/drive/v3/files", signed_in(finish_upload))
    app.route("GET", perms, signed_in(list_permissions))
    app.route("POST", perms, signed_in(create_permission))
    app.route("PATCH", perms + r"/(?P<perm>[A-Za-z0-9_-]+)", signed_in(update_permission))
    app.route("DELETE", perms + r"/(?P<perm>[A-Za-z0-9_-]+)", signed_in(delete_permission))
