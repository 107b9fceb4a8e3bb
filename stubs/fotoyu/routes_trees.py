"""FotoYu stand-in: FotoTree search (not the real FotoYu API). Trees come from trees.json."""

import json
import os

SEED = os.path.join(os.path.dirname(os.path.abspath(__file__)), "trees.json")


def register(app):
    with open(SEED, encoding="utf-8") as f:
        trees = json.load(f)["trees"]

    def search(req):
        if app.user_for(req) is None:
            return 401, {"message": "Unauthorized"}
        words = str(req.query.get("name", "")).strip().lower().split()
        try:
            page = max(1, int(req.query.get("page", "1")))
            limit = min(20, max(1, int(req.query.get("limit", "20"))))
        except ValueError:
            return 400, {"message": "page dan limit harus angka"}
        found = [t for t in trees if all(w in t["name"].lower() for w in words)]
        rows = found[(page - 1) * limit: page * limit]
        return 200, {"result": rows, "total": len(found), "page": page, "limit": limit}

    app.route("GET", "/tree/v1/trees/search", search)
