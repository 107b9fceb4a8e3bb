"""Update server stand-in (not the real MimeVex download host). GET /manifest.json serves the
manifest in data.json ("manifest"), its APK link pointing back at this server unless data.json
names one; GET /<name>.apk serves that file from this folder. Point the app at it with prefs
mimevex_update / manifest_url. The app downloads only over https: run it with --tls for that."""
import os

FOLDER = os.path.dirname(os.path.abspath(__file__))

def register(app):
    def manifest(req):
        body = dict(app.state.get("manifest", {}))
        body.setdefault("android_url", app.base_url + "/" + app.state.get("apk", "MimeVex-Android.apk"))
        return 200, body

    def apk(req):
        path = os.path.join(FOLDER, os.path.basename(req.match.group(1)) + ".apk")
        if not os.path.isfile(path):
            return 404, {"message": "not found"}
        with open(path, "rb") as f:
            return 200, f.read(), {"Content-Type": "application/vnd.android.package-archive"}

    app.route("GET", r"/manifest\.json", manifest)
    app.route("GET", r"/([^/]+)\.apk", apk)
