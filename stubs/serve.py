#!/usr/bin/env python3
"""Stand-in servers for the outside services MimeVex talks to (FotoYu, licence, update, Drive,
runner portal), for the start command and the tests on this machine. Not the real services: each
folder under stubs/ holds one server's routes (routes_*.py, each with register(app)) and its seed
data (data.json). Usage: serve.py NAME [--port N] [--data FILE] [--tls CERT KEY]; prints
"listening <port>" once it serves."""
import importlib.util, json, os, re, secrets, ssl, sys, threading, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

class Request:
    def __init__(self, handler, app):
        self.method = handler.command
        parts = urllib.parse.urlsplit(handler.path)
        self.path = parts.path
        self.query = {k: v[-1] for k, v in urllib.parse.parse_qs(parts.query, keep_blank_values=True).items()}
        self.headers = handler.headers
        length = int(handler.headers.get("Content-Length") or 0)
        self.body = handler.rfile.read(length) if length else b""
        self.app = app
        self.state = app.state
        self.match = None

    def json(self):
        try:
            return json.loads(self.body.decode("utf-8") or "null")
        except ValueError:
            return None

    def bearer(self):
        auth = self.headers.get("Authorization") or ""
        return auth[7:].strip() if auth.lower().startswith("bearer ") else ""

class App:
    def __init__(self, name, data_file):
        self.name = name
        self.routes = []
        self.lock = threading.RLock()
        self.state = {}
        if data_file and os.path.exists(data_file):
            with open(data_file, encoding="utf-8") as f:
                self.state = json.load(f)
        self.base_url = ""

    def issue_token(self, username):
        """A new bearer token for an account of state["accounts"]."""
        token = secrets.token_hex(16)
        self.state.setdefault("tokens", {})[token] = username
        return token

    def user_for(self, req):
        """The account (dict from state["accounts"]) whose token the request carries, or None."""
        username = self.state.get("tokens", {}).get(req.bearer())
        return next((a for a in self.state.get("accounts", []) if a.get("username") == username), None)

    def route(self, method, pattern, handler):
        self.routes.append((method, re.compile(pattern + r"\Z"), handler))

    def dispatch(self, req):
        for method, pattern, handler in self.routes:
            m = pattern.match(req.path)
            if m and method == req.method:
                req.match = m
                with self.lock:
                    return handler(req)
        return 404, {"message": "not found"}

def make_handler(app):
    class Handler(BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.1"
        def handle_any(self):
            req = Request(self, app)
            result = app.dispatch(req)
            status, body = result[0], result[1]
            headers = result[2] if len(result) > 2 else {}
            if isinstance(body, (dict, list)):
                body = json.dumps(body).encode("utf-8")
                headers.setdefault("Content-Type", "application/json")
            elif isinstance(body, str):
                body = body.encode("utf-8")
            self.send_response(status)
            for k, v in headers.items():
                self.send_header(k, v)
            self.send_header("Content-Length", str(len(body or b"")))
            self.end_headers()
            if self.command != "HEAD":
                self.wfile.write(body or b"")
        do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = do_HEAD = handle_any
        def log_message(self, fmt, *args):
            if os.environ.get("STUB_LOG"):
                sys.stderr.write("%s %s\n" % (app.name, fmt % args))
    return Handler

def main(argv):
    name = argv[1]
    opts = {"--port": "0", "--data": None}
    tls = None
    i = 2
    while i < len(argv):
        if argv[i] == "--tls":
            tls = (argv[i + 1], argv[i + 2]); i += 3
        else:
            opts[argv[i]] = argv[i + 1]; i += 2
    folder = os.path.join(os.path.dirname(os.path.abspath(__file__)), name)
    app = App(name, opts["--data"] or os.path.join(folder, "data.json"))
    for file in sorted(os.listdir(folder)):
        if file.startswith("routes") and file.endswith(".py"):
            spec = importlib.util.spec_from_file_location(f"{name}_{file[:-3]}", os.path.join(folder, file))
            module = importlib.util.module_from_spec(spec)
            spec.loader.exec_module(module)
            module.register(app)
    server = ThreadingHTTPServer(("127.0.0.1", int(opts["--port"])), make_handler(app))
    scheme = "http"
    if tls:
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(tls[0], tls[1])
        server.socket = context.wrap_socket(server.socket, server_side=True)
        scheme = "https"
    app.base_url = f"{scheme}://127.0.0.1:{server.server_port}"
    print(f"listening {server.server_port}", flush=True)
    server.serve_forever()

if __name__ == "__main__":
    main(sys.argv)
