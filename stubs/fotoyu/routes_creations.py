"""FotoYu stand-in: the list of an account's creations, GET /gs/v5/creations (not the real FotoYu
API). Rows live in state["creations"]: the seed (creations.json, dated relative to the start of
the stand-in by "age_hours") plus what uploads to the stand-in add. Each row carries the fields the
client reads: found-by counters and accuracy flags, download counts, the photographer, the tree
link, created_at/original_at. filter=resend is answered by state["resend_handler"] when a module
sets one (the hi-res requests)."""
import json, os
from datetime import datetime, timedelta, timezone

SORT_KEYS = ("created_at", "original_at", "title", "download_count")

def iso(moment):
    return moment.isoformat(timespec="seconds").replace("+00:00", "Z")

def register(app):
    creations = app.state.setdefault("creations", [])
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "creations.json"), encoding="utf-8") as f:
        seed = json.load(f)["creations"]
    now = datetime.now(timezone.utc)
    for row in seed:
        row = dict(row)
        moment = now - timedelta(hours=float(row.pop("age_hours", 0)))
        row.setdefault("created_at", iso(moment))
        row.setdefault("original_at", iso(moment))
        creations.append(row)

    def listing(req):
        if req.query.get("filter") == "resend" and req.state.get("resend_handler"):
            return req.state["resend_handler"](req)
        account = app.user_for(req)
        if account is None:
            return 401, {"message": "Unauthorized"}
        try:
            page = max(1, int(req.query.get("page", "1") or 1))
            limit = min(100, max(1, int(req.query.get("limit", "20") or 20)))
        except ValueError:
            return 400, {"message": "page dan limit harus angka"}
        wanted = (req.query.get("filter") or "all").lower()
        rows = [c for c in creations if c.get("username") == account["username"]
                and wanted in ("all", str(c.get("content_type", "photo")).lower())]
        key = req.query.get("sort_by") if req.query.get("sort_by") in SORT_KEYS else "created_at"
        rows.sort(key=lambda c: (c.get(key) is None, c.get(key) or 0), reverse=req.query.get("sort_dir", "desc") != "asc")
        window = rows[(page - 1) * limit: page * limit]
        return 200, {"result": window, "pagination": {"page": page, "limit": limit, "total": len(rows)}}

    app.route("GET", "/gs/v5/creations", listing)
