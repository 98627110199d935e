# A reCAPTCHA verification service on loopback for the example (setting recaptcha.verifyUrl):
# it accepts the response "human" for the example's secret key, and refuses any other.
import http.server, json, urllib.parse

class Verify(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        form = urllib.parse.parse_qs(self.rfile.read(int(self.headers["Content-Length"])).decode())
        ok = form.get("secret") == ["example-secret"] and form.get("response") == ["human"]
        body = json.dumps({"success": ok}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

http.server.HTTPServer(("127.0.0.1", 8090), Verify).serve_forever()
