"""Licence server stand-in (not the real MimeVex licence service). It always refuses: no device
has a licence, every activation is refused with a message, deactivation succeeds.
Point the app at it with prefs mimevex_license_api / base_url."""

def register(app):
    def status(req):
        return 200, {"success": True, "active": False, "message": "Belum ada lisensi aktif untuk Device ID ini."}

    def activate(req):
        return 403, {"success": False, "active": False,
                     "message": "Kode lisensi ditolak oleh server lisensi pengganti: tidak ada lisensi yang dapat diaktifkan."}

    def deactivate(req):
        return 200, {"success": True, "active": False}

    app.route("GET", r"/api/license/status", status)
    app.route("POST", r"/api/license/activate", activate)
    app.route("POST", r"/api/license/deactivate", deactivate)
