#!/usr/bin/env python3
# Stand-in server for the hosts the app calls (app.service.example, auido.service.example, sts-service.example,
# tts-api.example, graph.qq.com, api.example): python3 stdlib plus Debian's espeak-ng, sox, openssl and keytool.
#
# Listens on 127.0.0.1:80 (http) and 127.0.0.1:443 (https) and tells the hosts apart by the Host header.
# Start it with stubs/server/start.sh. At first start it makes, in stubs/server/.gen/, a self-signed certificate
# for those names (cert.pem, key.pem) and a trust store holding it (truststore.p12, password changeit).
# The JVM that runs the app needs (paths from /work/main):
#   -Djdk.net.hosts.file=stubs/server/hosts
#   -Djavax.net.ssl.trustStore=stubs/server/.gen/truststore.p12
#   -Djavax.net.ssl.trustStorePassword=changeit
#   -Djavax.net.ssl.trustStoreType=PKCS12
#
# Data (packages, files, timbres, favourites) comes from data.json; favourites change in memory while it runs.
# Audio is speech made by espeak-ng (cached in .gen/audio/); STS and TTS answer base64 of 24 kHz mono 16-bit PCM.
# graph.qq.com shares the QQ stand-in's rule (stubs/sdk/com/tencent/tauth/Tencent.java): a token is 32 upper-case
# hex digits and its openid is the first 32 hex digits (upper case) of SHA-1("openid:" + token); the unionid is
# "UID_" + the first 32 hex digits (upper case) of SHA-1("unionid:" + openid).
import base64, hashlib, json, math, os, re, ssl, subprocess, threading, wave, zlib, struct
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
GEN = os.path.join(HERE, '.gen')
HOSTS = ['app.service.example', 'auido.service.example', 'sts-service.example', 'tts-api.example',
         'graph.qq.com', 'api.example']
AUDIO = 'http://auido.service.example'
TOKEN_SALT = 'YOUR_TOKEN_SALT'  # the salt QQModule.generateToken appends
RAW16 = ['-t', 'raw', '-e', 'signed', '-b', '16', '-c', '1', '-L']

with open(os.path.join(HERE, 'data.json'), encoding='utf-8') as f:
    DATA = json.load(f)
FAVORITES = set(DATA['favorites'])
LOCK = threading.Lock()


class Fail(Exception):
    """An HTTP error answer."""
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def make_certificate():
    cert, key, store = (os.path.join(GEN, n) for n in ('cert.pem', 'key.pem', 'truststore.p12'))
    if os.path.exists(store):
        return cert, key
    os.makedirs(GEN, exist_ok=True)
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '3650', '-keyout', key,
                    '-out', cert, '-subj', '/CN=' + HOSTS[0],
                    '-addext', 'subjectAltName=' + ','.join('DNS:' + h for h in HOSTS)], check=True, capture_output=True)
    subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'stand-in', '-file', cert, '-keystore', store + '.tmp',
                    '-storetype', 'PKCS12', '-storepass', 'changeit'], check=True, capture_output=True)
    os.replace(store + '.tmp', store)
    return cert, key


# ---- audio and images ----

def run(args, data=b''):
    return subprocess.run(args, input=data, capture_output=True, check=True).stdout


def speech(text, voice='cmn'):
    return run(['espeak-ng', '-v', voice, '--stdin', '--stdout'], text.encode('utf-8'))


def audio_file(name):
    """Path of the cached audio for name: file-<id>, sts-<id> or tts-<id> (the item's words in its voice)."""
    path = os.path.join(GEN, 'audio', name + '.wav')
    with LOCK:
        if not os.path.exists(path):
            kind, id = name.split('-')
            if kind == 'file':
                f = find(DATA['files'], id)
                wav, effects = speech(f['content'] or f['name']), []
            elif kind == 'sts':
                t = find(DATA['stsTimbres'], id)
                wav, effects = speech(t['name']), ['pitch', str(t['pitch']), 'tempo', str(t['tempo'])]
            else:
                t = find(DATA['ttsTimbres'], id)
                wav, effects = speech(t['name'], t['voice']), []
            os.makedirs(os.path.dirname(path), exist_ok=True)
            run(['sox', '-t', 'wav', '-', '-t', 'wav', path + '.tmp', *effects], wav)
            os.replace(path + '.tmp', path)
    return path


def png(name, size=64):
    """A square of one solid colour, chosen by the name."""
    rgb = zlib.crc32(name.encode()).to_bytes(4, 'big')[:3]
    chunk = lambda tag, data: struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    rows = b''.join(b'\0' + rgb * size for _ in range(size))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


# ---- entities ----

def find(items, id):
    for item in items:
        if str(item['id']) == str(id):
            return item
    raise Fail(404, 'not found: %s' % id)


def package_out(p):
    return {**p, 'image': '%s/img/package-%d.png' % (AUDIO, p['id']), 'enableFlag': 1, 'ownerId': p.get('ownerId', '')}


def file_out(f):
    with wave.open(audio_file('file-%d' % f['id'])) as w:
        duration = math.ceil(w.getnframes() / w.getframerate())
    return {**f, 'file': '%s/audio/file-%d.wav' % (AUDIO, f['id']), 'duration': duration, 'enableFlag': 1,
            'hiddenFlag': 0, 'ownerId': f.get('ownerId', ''), 'favorite': f['id'] in FAVORITES,
            'unlocked': f['unlockType'] == 'free'}


def timbre_out(kind, t):
    out = {k: v for k, v in t.items() if k not in ('pitch', 'tempo', 'voice')}
    return {**out, 'image': '%s/img/%s-%d.png' % (AUDIO, kind, t['id']), 'audio': '%s/audio/%s-%d.wav' % (AUDIO, kind, t['id']),
            'enableFlag': 1, 'unlocked': t['unlockType'] == 'free'}


def paged(items, q, out):
    try:
        page, size = int(q.get('page', '1')), int(q.get('size', '10'))
    except ValueError:
        return {'code': 400, 'message': 'page and size must be numbers'}
    if page < 1 or size < 1:
        return {'code': 400, 'message': 'page and size must be positive'}
    items = sorted(items, key=lambda i: i['sort'])
    return ok({'page': page, 'size': size, 'totalCount': len(items), 'totalPages': math.ceil(len(items) / size),
               'entities': [out(i) for i in items[(page - 1) * size:page * size]]})


def ok(data):
    return {'code': 0, 'message': 'success', 'data': data}


def owned_packages():
    return {p['id'] for p in DATA['packages'] if p.get('ownerId')}


# ---- routes: (method, host, path pattern) -> handler(match, query, body) ----

def package_page(m, q, body):
    name = q.get('name', '')
    return paged([p for p in DATA['packages'] if not p.get('ownerId') and name in p['name']], q, package_out)


def package_files(m, q, body):
    find(DATA['packages'], m.group(1))
    return paged([f for f in DATA['files'] if str(f['packageId']) == m.group(1)], q, file_out)


def user_files(m, q, body):
    return paged([f for f in DATA['files'] if f['packageId'] in owned_packages()], q, file_out)


def favorite_files(m, q, body):
    return paged([f for f in DATA['files'] if f['id'] in FAVORITES], q, file_out)


def interactive(add):
    def handle(m, q, body):
        arg = json.loads(body or b'{}')
        if arg.get('mainstayType') != 'audioFile' or arg.get('action') != 'favorite':
            return {'code': 400, 'message': 'unsupported behaviour'}
        if not any(str(f['id']) == str(arg.get('mainstayId')) for f in DATA['files']):
            return {'code': 404, 'message': 'audio file not found'}
        (FAVORITES.add if add else FAVORITES.discard)(int(arg['mainstayId']))
        return ok(True)
    return handle


def audio(m, q, body):
    with open(audio_file(m.group(1)), 'rb') as f:
        return 'audio/wav', f.read()


def sts(m, q, body):
    arg = json.loads(body)
    timbre = next((t for t in DATA['stsTimbres'] if t['ispParameter'] == arg.get('isp_parameter')), None)
    if timbre is None or arg.get('encoding') != 'pcm':
        raise Fail(400, 'unknown isp_parameter or encoding')
    try:
        pcm = base64.b64decode(arg.get('data', ''), validate=True)
    except ValueError:
        raise Fail(400, 'data is not base64')
    pcm = pcm[:len(pcm) // 2 * 2]
    if not pcm:
        raise Fail(400, 'no audio')
    out = run(['sox', *RAW16, '-r', '16000', '-', *RAW16, '-r', '24000', '-',
               'pitch', str(timbre['pitch']), 'tempo', str(timbre['tempo'])], pcm)
    return 'text/plain', base64.b64encode(out)


def tts(m, q, body):
    arg = json.loads(body)
    timbre = next((t for t in DATA['ttsTimbres'] if t['ispParameter'] == arg.get('isp_parameter')), None)
    if timbre is None or arg.get('encoding') != 'pcm':
        raise Fail(400, 'unknown isp_parameter or encoding')
    if not str(arg.get('text', '')).strip():
        raise Fail(400, 'no text')
    out = run(['sox', '-t', 'wav', '-', *RAW16, '-r', '24000', '-'], speech(arg['text'], timbre['voice']))
    return 'text/plain', base64.b64encode(out)


def upper_sha1(text):
    return hashlib.sha1(text.encode('utf-8')).hexdigest().upper()[:32]


def qq_me(m, q, body):
    token = q.get('access_token', '')
    if re.fullmatch('[0-9A-F]{32}', token):
        answer = {'client_id': DATA['qqAppId'], 'openid': upper_sha1('openid:' + token)}
        if q.get('unionid') == '1':
            answer['unionid'] = 'UID_' + upper_sha1('unionid:' + answer['openid'])
    else:
        answer = {'error': 100016, 'error_description': 'access token check failed'}
    return 'text/javascript', ('callback( %s );\n' % json.dumps(answer)).encode()


def qq_bind(m, q, body):
    form = {k: v[0] for k, v in parse_qs(body.decode('utf-8')).items()}
    expected = hashlib.sha1((form.get('user_id', '') + form.get('ctime', '') + TOKEN_SALT).encode('utf-8')).hexdigest()
    if not form.get('user_id') or form.get('token') != expected:
        return {'code': 1, 'msg': 'token check failed'}
    return {'code': 0}


ROUTES = [
    ('GET', 'app.service.example', r'/pt/audio-package/page', package_page),
    ('GET', 'app.service.example', r'/pt/audio-package/(\d+)/files', package_files),
    ('GET', 'app.service.example', r'/pt/user-audio-package/files', user_files),
    ('GET', 'app.service.example', r'/pt/user/profile/favorite/audio', favorite_files),
    ('POST', 'app.service.example', r'/pt/audio-package/interactive', interactive(True)),
    ('DELETE', 'app.service.example', r'/pt/audio-package/interactive', interactive(False)),
    ('GET', 'app.service.example', r'/pb/product/sts/timbres',
     lambda m, q, b: ok([timbre_out('sts', t) for t in sorted(DATA['stsTimbres'], key=lambda t: t['sort'])])),
    ('GET', 'app.service.example', r'/pb/product/tts/timbres',
     lambda m, q, b: ok([timbre_out('tts', t) for t in sorted(DATA['ttsTimbres'], key=lambda t: t['sort'])])),
    ('GET', 'auido.service.example', r'/audio/((?:file|sts|tts)-\d+)\.wav', audio),
    ('GET', 'auido.service.example', r'/img/([\w-]+)\.png', lambda m, q, b: ('image/png', png(m.group(1)))),
    ('POST', 'sts-service.example', r'/sts/hs/v1', sts),
    ('POST', 'tts-api.example', r'/tts/hs/v1', tts),
    ('GET', 'graph.qq.com', r'/oauth2.0/me', qq_me),
    ('POST', 'api.example', r'/v1/app/authorize/qq/bind', qq_bind),
]


class Handler(BaseHTTPRequestHandler):
    def handle_any(self):
        url = urlsplit(self.path)
        host = (self.headers.get('Host') or '').split(':')[0]
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        # An error answer keeps its body empty (the reason is in the status line): blob-util hands any body to the
        # app as data, and only an empty one reads there as "no audio".
        status, reason, ctype, data = 404, 'not found', 'text/plain', b''
        try:
            for method, route_host, pattern, handler in ROUTES:
                m = re.fullmatch(pattern, url.path)
                if method == self.command and route_host == host and m:
                    answer = handler(m, query, body)
                    if isinstance(answer, dict):
                        answer = 'application/json;charset=UTF-8', json.dumps(answer, ensure_ascii=False).encode('utf-8')
                    status, (ctype, data) = 200, answer
                    break
        except Fail as e:
            status, reason = e.status, str(e)
        except (ValueError, KeyError, subprocess.CalledProcessError) as e:
            status, reason = 400, 'bad request: %s' % e
        self.send_response(status, None if status == 200 else reason.replace('\n', ' '))
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_DELETE = handle_any


def main():
    cert, key = make_certificate()
    http = ThreadingHTTPServer(('127.0.0.1', 80), Handler)
    https = ThreadingHTTPServer(('127.0.0.1', 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    https.socket = context.wrap_socket(https.socket, server_side=True)
    threading.Thread(target=http.serve_forever, daemon=True).start()
    https.serve_forever()


if __name__ == '__main__':
    main()
