#!/usr/bin/env python3
"""Stand-in for the app's own server (and for Google's and Apple's sign-in and TMDB's image host), for local runs
and tests.

Not the real server: python3 standard library only, state kept in memory while it runs, listening on
127.0.0.1. Start:  python3 stubs/server.py [PORT]   (or STUB_PORT; nothing or 0 picks a free port).
It prints the URL it bound. The endpoints are listed in stubs/ENDPOINTS.md. Beside them:
- Google/Apple sign-in stand-ins: GET /oauth/google/authorize, POST /oauth/google/token, GET /oauth/apple/authorize
  (point ORGO_GOOGLE_AUTHORIZE_URL, ORGO_GOOGLE_TOKEN_URL, ORGO_APPLE_AUTHORIZE_URL at them);
- TMDB's image host: GET /tmdb-images/<size>/<file> answers a generated PNG (point ORGO_TMDB_IMAGE_BASE_URL at
  <url>/tmdb-images);
- test-only calls, a test's own way to set what the real server learns elsewhere: POST /test/plan,
  /test/paddle/complete, /test/join, /test/rows/<table>.
Settings: STUB_PORT, STUB_PROXY_KEY, STUB_PROVIDERS, STUB_SIGNIN_EMAIL, STUB_TOKEN_TTL, STUB_LOG.
"""
import base64, colorsys, hashlib, hmac, json, os, re, secrets, struct, sys, threading, time, uuid, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote, urlencode, urlsplit

SECRET = secrets.token_bytes(32)  # signs this run's session tokens and the sign-in stand-ins' id tokens
TOKEN_TTL = int(os.environ.get("STUB_TOKEN_TTL", "3600"))
PROXY_KEY = os.environ.get("STUB_PROXY_KEY", "")  # when set, every call must carry exactly this X-Proxy-Key
PROVIDERS = os.environ.get("STUB_PROVIDERS", "google,apple").split(",")  # sign-in methods the config offers
SIGNIN_EMAIL = os.environ.get("STUB_SIGNIN_EMAIL", "tester@example.com")  # who signs in at the stand-ins
HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "catalogue.json")) as f:
    CATALOGUE = json.load(f)
LOCK = threading.RLock()
GOOGLE_ISS, APPLE_ISS = "https://accounts.google.com", "https://appleid.apple.com"
TIERS = ["free", "personal", "household"]
SEATS = {"free": 0, "personal": 0, "household": 5}  # member seats a plan includes
DEVICES = {"free": 1, "personal": 3, "household": 10}
PACKS = {"extra3": 3, "extra10": 10, "extra25": 25}
SERVER_ONLY_SETTINGS = {"OrgoSubscriptionTier"}  # keys a PC's write may never set

# ---- state (in memory while it runs) ----------------------------------------------------------------
accounts = {}        # account id -> {id, email, identities: [{provider, subject, email}], pending: set(install ids)}
refresh_tokens = {}  # refresh token -> account id
migrated = set()     # install ids whose anonymous data has moved into an account
devices = {}         # user id -> {install id: {device_id, name, platform, linked_at}}
plans = {}           # user id -> {tier, source, billing, expires_at, purchased_member_seats}
checkouts = {}       # checkout id -> {user_id, body}
households = {}      # owner user id -> {profiles: {uid: {name, icon, plex_invite_email, max_age, ...}}, settings, media_server}
member_of = {}       # member user id -> owner user id
invites = {}         # invite code -> {id, code, name, household, status, grant_jellyfin, plex_email}
user_settings = {}   # user id -> {settings, stamps, last_modified}
device_state = {}    # user id -> {state, last_modified}
rows = {k: {} for k in ("watchlist", "episode_requests", "curated_lists", "pipeline_events",
                        "rename_history", "watch_progress", "watched", "feedback", "filename_reports",
                        "analytics_events")}
curated_pins = {}    # user id -> ids of the curated lists they pinned to their Discover
sign_in_codes = {}   # authorize code of the Google stand-in -> {client_id, redirect_uri, challenge, email, at}


class Fail(Exception):
    """A refusal: answered as {"detail": {"message", "error_code"}} with [status]."""
    def __init__(self, status, message, code="refused"):
        super().__init__(message)
        self.status, self.message, self.code = status, message, code


def now():
    return time.time()


def need(cond, message, status=400, code="bad_request"):
    if not cond:
        raise Fail(status, message, code)


# ---- tokens ------------------------------------------------------------------------------------------
def b64(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def unb64(text):
    return base64.urlsafe_b64decode(text + "=" * (-len(text) % 4))


def sign(text):
    return b64(hmac.new(SECRET, text.encode(), hashlib.sha256).digest())


def jwt(claims):
    head = b64(json.dumps({"alg": "HS256", "typ": "JWT"}).encode())
    body = b64(json.dumps(claims).encode())
    return f"{head}.{body}.{sign(head + '.' + body)}"


def read_jwt(token):
    """The claims of a token this run signed and that has not expired, else None."""
    try:
        head, body, sig = token.split(".")
        claims = json.loads(unb64(body))
    except Exception:
        return None
    if not hmac.compare_digest(sig, sign(head + "." + body)) or claims.get("exp", 0) < now():
        return None
    return claims


def session(user_id, body, account=None, refresh=None):
    """A session answer for [user_id] and the install in [body]; the install shows among the user's devices."""
    install, platform, t = body.get("install_id") or "", body.get("platform") or "", int(now())
    need(install, "install_id is missing")
    devices.setdefault(user_id, {}).setdefault(install, {
        "device_id": install, "name": body.get("app") or "ZallaVel", "platform": platform, "linked_at": t})
    token = jwt({"sub": user_id, "platform": platform, "install_id": install, "acct": account and account["id"],
                 "iat": t, "exp": t + TOKEN_TTL})
    answer = {"token": token, "expires_in": TOKEN_TTL, "user_id": user_id,
              "pending_migrations": len(account["pending"]) if account else 0}
    if account:
        answer.update(refresh_token=refresh, email=account["email"])
    return answer


def has_anonymous_data(uid):
    return (uid in user_settings or uid in device_state or uid in plans
            or any(r.get("_user") == uid for table in rows.values() for r in table.values()))


def sign_into(account, body):
    """Opens an account session for the install in [body]; its anonymous data waits as a pending migration."""
    install = body.get("install_id")
    if install and install not in migrated and has_anonymous_data(install):
        account["pending"].add(install)
    refresh = secrets.token_urlsafe(32)
    refresh_tokens[refresh] = account["id"]
    return session(account["id"], body, account, refresh)


def migrate(account):
    """Moves each pending install's anonymous data under the account: rows, settings (newer stamp wins), plan."""
    for install in list(account["pending"]):
        aid = account["id"]
        for table in rows.values():
            for r in table.values():
                if r.get("_user") == install:
                    r["_user"] = aid
                    for k in ("user_id", "added_by_user_id"):
                        if r.get(k) == install:
                            r[k] = aid
        if install in user_settings:
            old = user_settings.pop(install)
            merge_settings(aid, old["settings"], old["last_modified"], old["stamps"], drop=set())
        if install in device_state:
            row, old = device_state.setdefault(aid, {"state": {}, "last_modified": 0}), device_state.pop(install)
            for k, v in old["state"].items():
                row["state"].setdefault(k, v)
            row["last_modified"] = max(row["last_modified"], old["last_modified"])
        if install in plans and aid not in plans:
            plans[aid] = plans.pop(install)
        account["pending"].discard(install)
        migrated.add(install)


# ---- sign-in id tokens (made by the stand-ins below, checked by the sign-in and identity endpoints) -------
def identity_from(provider, body):
    """(subject, email) of a valid Google id token or Apple identity token in [body], else a refusal."""
    raw = body.get("id_token") if provider == "google" else body.get("identity_token")
    claims = read_jwt(raw or "")
    need(claims and claims.get("iss") == (GOOGLE_ISS if provider == "google" else APPLE_ISS) and claims.get("sub"),
         f"The {provider.title()} sign-in could not be verified. Try again.", 400, "invalid_token")
    if provider == "apple":
        nonce = hashlib.sha256((body.get("nonce") or "").encode()).hexdigest()
        need(claims.get("nonce") == nonce, "The Apple sign-in could not be verified. Try again.", 400, "nonce_mismatch")
    return claims["sub"], claims.get("email")


def account_of(provider, subject):
    return next((a for a in accounts.values()
                 if any(i["provider"] == provider and i["subject"] == subject for i in a["identities"])), None)


def identities(account):
    return {"identities": [{"provider": i["provider"], "email": i["email"]} for i in account["identities"]]}


# ---- plan and household ---------------------------------------------------------------------------
def own_plan(uid):
    """The user's own plan; an expired one has ended and reads as free."""
    p = plans.get(uid)
    if not p or (p.get("expires_at") and float(p["expires_at"]) < now()):
        return {"tier": "free", "source": None, "billing": None, "expires_at": None, "purchased_member_seats": 0}
    return p


def owner_of(uid):
    """The household owner the user belongs to: the owner it joined, else itself when it holds a household."""
    return member_of.get(uid) or (uid if uid in households else None)


def household_ids(uid):
    owner = owner_of(uid)
    return [owner] + [m for m, o in member_of.items() if o == owner] if owner else [uid]


def profile(uid):
    owner = owner_of(uid) or uid
    return households.get(owner, {}).get("profiles", {}).get(uid, {})


def household_of(owner):
    return households.setdefault(owner, {"profiles": {owner: {"joined_at": None}}, "settings": None})


def entitlement(uid):
    owner = member_of.get(uid)
    p = own_plan(owner or uid)
    seats = SEATS[p["tier"]] + (p.get("purchased_member_seats") or 0)
    answer = {"tier": p["tier"], "source": None if owner else p.get("source"), "billing": p.get("billing"),
              "purchase_ui_allowed": owner is None, "is_household_member": owner is not None,
              "household_owner_name": profile(owner).get("name") if owner else None,
              "is_owner_grant": owner is not None,
              "purchased_member_seats": p.get("purchased_member_seats") or 0,
              "seats": seats, "devices": DEVICES[p["tier"]], "expires_at": p.get("expires_at")}
    if answer["expires_at"] is not None:
        answer["expires_at"] = str(answer["expires_at"])
    return answer


def invite_code(uid):
    """The user's own invite code, the same each time it is asked."""
    return sign("invite:" + uid)[:8].upper()


def check_ids(req, ids):
    """Refuses (403) unless every user id is the caller or in the caller's household."""
    mine = set(household_ids(req.user))
    if any(i not in mine for i in ids):
        raise Fail(403, "Not your household.", "forbidden")
    return ids


def user_ids(req):
    ids = [i for i in req.q.get("user_ids", "").split(",") if i] or [req.user]
    return check_ids(req, ids)


def own_row(req, uid):
    if uid != req.user:
        raise Fail(403, "Not your row.", "forbidden")


def merge_settings(uid, values, at, stamps, drop=SERVER_ONLY_SETTINGS):
    row = user_settings.setdefault(uid, {"settings": {}, "stamps": {}, "last_modified": 0})
    for key, value in values.items():
        stamp = float(stamps.get(key, at))
        if key in drop or stamp < row["stamps"].get(key, float("-inf")):
            continue
        row["stamps"][key] = stamp
        if value is None:
            row["settings"].pop(key, None)
        else:
            row["settings"][key] = value
    row["last_modified"] = max(row["last_modified"], float(at))
    return row


def newest(items, key, limit=None):
    items = sorted(items, key=lambda r: r.get(key) or 0, reverse=True)
    return [{k: v for k, v in r.items() if not k.startswith("_")} for r in items[:limit]]


def put_row(table, key, record, owner):
    record = dict(record, _user=owner)
    rows[table][key] = record
    return {k: v for k, v in record.items() if not k.startswith("_")}


# ---- handlers: token and sign-in -----------------------------------------------------------------------
def auth_token(req):
    return session(req.body.get("install_id"), req.body)


def auth_refresh(req):
    aid = refresh_tokens.get(req.body.get("refresh_token") or "")
    need(aid in accounts, "The account session has ended. Sign in again.", 401, "session_ended")
    return session(aid, req.body, accounts[aid], req.body["refresh_token"])


def auth_provider(provider):
    def handler(req):
        subject, email = identity_from(provider, req.body)
        account = account_of(provider, subject)
        if account is None:
            account = {"id": str(uuid.uuid4()), "email": email, "pending": set(),
                       "identities": [{"provider": provider, "subject": subject, "email": email}]}
            accounts[account["id"]] = account
        return sign_into(account, req.body)
    return handler


def auth_signout(req):
    refresh_tokens.pop(req.body.get("refresh_token") or "", None)
    return {}


def auth_migrations(req):
    account = accounts.get(req.claims.get("acct") or "")
    need(account, "Sign in first.", 401, "signed_out")
    migrate(account)
    return {"pending_migrations": len(account["pending"])}


def apple_return(req):
    state = req.body.get("state", "")
    port = re.fullmatch(r"loopback(\d{1,5})", state.split(".")[0])
    need(port, "Unknown sign-in return.")
    back = {k: req.body[k] for k in ("state", "code", "id_token", "user", "error") if k in req.body}
    return 302, None, {"Location": f"http://127.0.0.1:{port.group(1)}/?{urlencode(back)}"}


# ---- handlers: account -----------------------------------------------------------------------------
def account_config(req):
    return {"providers": {"google": "google" in PROVIDERS, "apple": "apple" in PROVIDERS}}


def signed_in(req):
    account = accounts.get(req.claims.get("acct") or "")
    need(account, "Sign in first.", 401, "signed_out")
    return account


def account_get(req):
    account = signed_in(req)
    return dict(identities(account), account={"id": account["id"], "primary_email": account["email"]})


def account_link(req):
    account = signed_in(req)
    provider = req.body.get("provider")
    need(provider in ("google", "apple"), "Unknown sign-in method.")
    subject, email = identity_from(provider, req.body)
    holder = account_of(provider, subject)
    need(holder in (None, account), "That sign-in already belongs to another account.", 409, "identity_in_use")
    if holder is None:
        account["identities"].append({"provider": provider, "subject": subject, "email": email})
    return identities(account)


# ---- handlers: plan, household, invites, Paddle ---------------------------------------------------------
def entitlement_get(req):
    return entitlement(req.user)


def household_get(req):
    uid, owner = req.user, owner_of(req.user)
    answer = {"household_id": owner, "user_id": uid, "invite_code": profile(uid).get("invite") or invite_code(uid),
              "my_name": profile(uid).get("name"), "members": [], "live_invites": []}
    if owner:
        for m in household_ids(uid):
            p = profile(m)
            answer["members"].append({"user_id": m, "name": p.get("name"), "is_owner": m == owner,
                                      "max_age": p.get("max_age"), "request_limit": p.get("request_limit"),
                                      "joined_at": p.get("joined_at"),
                                      "invite_id": invites.get(p.get("invite"), {}).get("id")})
        answer["live_invites"] = [{"id": i["id"], "code": i["code"], "name": i["name"]}
                                  for i in invites.values() if i["household"] == owner and i["status"] == "pending"]
    return answer


def invites_get(req):
    owner = owner_of(req.user)
    return {"invites": [{k: i[k] for k in ("id", "code", "name", "status")}
                        for i in invites.values() if owner and i["household"] == owner]}


def paddle_checkout(req):
    b, plan = req.body, own_plan(req.user)
    need(req.user not in member_of, "Your plan comes from your household's owner.", 409, "household_member")
    if b.get("kind") == "plan":
        need(b.get("tier") in ("personal", "household") and b.get("billing") in ("monthly", "annual"),
             "Unknown plan.", 422, "unknown_plan")
        need(plan["tier"] != b["tier"], "You're already on that plan.", 409, "already_on_plan")
    else:
        need(b.get("kind") == "seat_pack" and b.get("pack") in PACKS, "Unknown seat pack.", 422, "unknown_pack")
        need(plan["tier"] == "household", "Extra seats come with the Household plan.", 409, "needs_household")
    cid = "chk_" + secrets.token_hex(8)
    checkouts[cid] = {"user_id": req.user, "body": b}
    return {"checkout_url": f"https://checkout.paddle.invalid/{cid}"}


def paddle_portal(req):
    plan = own_plan(req.user)
    need(plan.get("source") == "paddle_webhook", "There is no Paddle plan to manage.", 404, "no_subscription")
    return {"portal_url": f"https://portal.paddle.invalid/{sign('portal:' + req.user)[:16]}"}


def owner_only(req, owner):
    need(owner == req.user and owner_of(req.user) == req.user, "Only the household's owner can do that.", 403, "not_owner")
    return households[owner]


def in_household(owner, uid):
    need(uid in household_ids(owner), "That person isn't in the household.", 404, "not_member")


def member_json(uid):
    p = profile(uid)
    return {"user_id": uid, "name": p.get("name"), "is_owner": uid not in member_of, "max_age": p.get("max_age"),
            "request_limit": p.get("request_limit"), "joined_at": p.get("joined_at")}


def join(uid, owner, name, invite=None):
    need(uid not in member_of and not households.get(uid, {}).get("profiles", {}).keys() - {uid},
         "Already in a household.", 409, "in_household")
    households.pop(uid, None)
    prof = {"name": name, "joined_at": str(int(now()))}
    if invite:
        invite.update(status="accepted", member=uid)
        prof.update(invite=invite["code"], plex_invite_email=invite.get("plex_email"), jellyfin=invite.get("grant_jellyfin"))
    household_of(owner)["profiles"][uid] = prof
    member_of[uid] = owner


def household_leave(req):
    hid = req.body.get("household_id")
    need(hid != req.user, "The owner can't leave the household; hand it over first.", 409, "owner_cannot_leave")
    if member_of.get(req.user) != hid:
        return {"left": []}
    del member_of[req.user]
    code = households[hid]["profiles"].pop(req.user, {}).get("invite")
    if code in invites:
        invites[code]["status"] = "left"
    return {"left": [hid]}


def watchlist_settings_put(req):
    h = owner_only(req, req.body.get("owner_id"))
    h["settings"] = dict(h["settings"] or {}, **{k: req.body[k] for k in ("max_age", "re_grab_allowed") if k in req.body})
    return {"settings": h["settings"]}


def media_server_get(req):
    owner = owner_of(req.user)
    return (households[owner].get("media_server") if owner else None) or {}


def media_server_put(req):
    need(req.user not in member_of, "Only the household's owner can do that.", 403, "not_owner")
    household_of(req.user)["media_server"] = req.body
    return req.body


def member_patch(req):
    owner, uid = req.m
    h = owner_only(req, owner)
    in_household(owner, uid)
    h["profiles"].setdefault(uid, {}).update({k: req.body[k] for k in ("name", "max_age", "request_limit") if k in req.body})
    return member_json(uid)


def member_delete(req):
    """Removes a member; the invite they joined with reads "removed" from then on."""
    owner, uid = req.m
    h = owner_only(req, owner)
    need(member_of.get(uid) == owner, "That person isn't a member of the household.", 404, "not_member")
    del member_of[uid]
    prof = h["profiles"].pop(uid, {})
    if prof.get("invite") in invites:
        invites[prof["invite"]]["status"] = "removed"
    return {"invite_plex_email": prof.get("plex_invite_email")}


def household_transfer(req):
    owner, b = req.m[0], req.body
    h = owner_only(req, owner)
    new = b.get("new_owner_id")
    need(member_of.get(new) == owner, "The new owner must be a member.", 409, "not_member")
    households[new] = households.pop(owner)
    for uid, o in list(member_of.items()):
        if o == owner:
            member_of[uid] = new
    del member_of[new]
    member_of[owner] = new
    h["profiles"][new].update(name=b.get("new_owner_name") or h["profiles"][new].get("name"), max_age=None,
                              request_limit=None)  # an owner has no member limits
    h["profiles"].setdefault(owner, {}).update(name=b.get("self_name") or h["profiles"][owner].get("name"),
                                               joined_at=str(int(now())))
    for i in invites.values():
        if i["household"] == owner:
            i["household"] = new
    if owner in plans:  # the household's plan goes with it
        plans[new] = plans.pop(owner)
    return {}


def profile_put(req):
    hid, uid = req.m
    check_ids(req, [hid])
    in_household(hid, uid)
    need(uid == req.user or hid == req.user, "Only the household's owner can change that.", 403, "not_owner")
    prof = household_of(hid)["profiles"].setdefault(uid, {})
    prof.update({k: req.body[k] for k in ("name", "icon", "plex_invite_email") if k in req.body})
    return {k: prof.get(k) for k in ("name", "icon", "plex_invite_email")}


def invite_create(req):
    need(req.user not in member_of, "Only the household's owner can invite.", 403, "not_owner")
    ent = entitlement(req.user)
    need(ent["tier"] == "household", "Inviting members comes with the Household plan.", 409, "needs_household")
    h = household_of(req.user)
    live = [i for i in invites.values() if i["household"] == req.user and i["status"] == "pending"]
    need(len(h["profiles"]) - 1 + len(live) < ent["seats"], "Every seat is taken. Add seats to invite more.",
         409, "no_seats")
    name = (req.body.get("name") or "").strip()
    need(name, "Give the invite a name.", 422, "name_missing")
    code = secrets.token_hex(4).upper()
    invites[code] = {"id": str(uuid.uuid4()), "code": code, "name": name, "household": req.user, "status": "pending",
                     "grant_jellyfin": bool(req.body.get("grant_jellyfin")), "plex_email": None}
    return {k: invites[code][k] for k in ("id", "code", "name")}


def invite_patch(req):
    i = invites.get(req.m[0])
    need(i, "No such invite.", 404, "not_found")
    owner_only(req, i["household"])
    i.update({k: req.body[k] for k in ("name", "plex_email") if k in req.body})
    for uid, p in households[i["household"]]["profiles"].items():  # already taken up: the member's profile follows
        if i["status"] == "accepted" and p.get("invite") == i["code"]:
            p["plex_invite_email"] = i["plex_email"]
    return {k: i[k] for k in ("id", "code", "name", "status", "plex_email")}


def invite_status(req):
    i = invites.get(req.m[0])
    need(i and req.user in (i["household"], i.get("member")), "No such invite.", 404, "not_found")
    return {"status": i["status"]}


def invite_revoke(req):
    i = next((i for i in invites.values() if req.m[0] in (i["id"], i["code"])), None)
    need(i, "No such invite.", 404, "not_found")
    owner_only(req, i["household"])
    need(i["status"] == "pending", "That invite was already taken up.", 409, "not_pending")
    i["status"] = "revoked"
    return {}


def member_jellyfin(req):
    owner, uid = req.m
    h = owner_only(req, owner)
    in_household(owner, uid)
    h["profiles"].setdefault(uid, {})["jellyfin"] = True
    return {}


# ---- handlers: settings and device state ----------------------------------------------------------------
def settings_get(req):
    own_row(req, req.m[0])
    return user_settings.get(req.user, {"settings": {}, "stamps": {}, "last_modified": 0})


def settings_put(req):
    own_row(req, req.m[0])
    b = req.body
    need(isinstance(b.get("settings"), dict), "settings must be an object")
    return merge_settings(req.user, b["settings"], b.get("last_modified") or now(), b.get("stamps") or {})


def device_state_get(req):
    own_row(req, req.m[0])
    return device_state.get(req.user, {"state": {}, "last_modified": 0})


def device_state_put(req):
    own_row(req, req.m[0])
    need(isinstance(req.body.get("state"), dict), "state must be an object")
    row = device_state.setdefault(req.user, {"state": {}, "last_modified": 0})
    row["state"].update(req.body["state"])
    row["last_modified"] = req.body.get("last_modified") or now()
    return row


# ---- handlers: household records ---------------------------------------------------------------------------
def profiles_get(req):
    hid = req.m[0]
    check_ids(req, [hid])
    return {"profiles": {m: {k: profile(m).get(k) for k in ("name", "icon", "plex_invite_email", "jellyfin")}
                         for m in household_ids(hid)}}


def watchlist_get(req):
    ids = set(user_ids(req))
    limit = int(req.q["limit"]) if req.q.get("limit") else None
    return {"items": newest([r for r in rows["watchlist"].values() if r["_user"] in ids], "date_added", limit)}


def watchlist_put(req):
    b = dict(req.body, id=req.m[0])
    need(b.get("tmdb_id") and b.get("title") and b.get("media_type") in ("movie", "series"), "Incomplete item.")
    old = rows["watchlist"].get(b["id"])
    adder = old["_user"] if old else (b.get("added_by_user_id") or req.user)
    check_ids(req, [adder])
    b.update(added_by_user_id=adder, date_added=old["date_added"] if old else b.get("date_added") or now())
    if not old or old.get("status") != b.get("status"):
        b["date_status_changed"] = b.get("date_status_changed") or now()
    b.setdefault("date_status_changed", old and old.get("date_status_changed"))
    return put_row("watchlist", b["id"], b, adder)


def watchlist_delete(req):
    old = rows["watchlist"].get(req.m[0])
    if old:
        check_ids(req, [old["_user"]])
        del rows["watchlist"][req.m[0]]
    return 204, None


def watchlist_settings(req):
    owner = owner_of(user_ids(req)[0])
    return {"settings": households[owner]["settings"] if owner else None}


def episode_requests_get(req):
    ids, status = set(user_ids(req)), req.q.get("status")
    return {"requests": newest([r for r in rows["episode_requests"].values()
                                if r["_user"] in ids and (not status or r.get("status") == status)], "requested_at")}


def curated_lists_get(req):
    ids, pins = set(user_ids(req)), curated_pins.get(req.user, set())
    lists = sorted((r for r in rows["curated_lists"].values() if r["_user"] in ids), key=lambda r: -(r.get("created_at") or 0))
    return {"lists": [curated_answer(req, r) for r in lists],
            "pinned": [r["id"] for r in lists if r.get("pinned") or r["id"] in pins]}


def curated_answer(req, r):
    """The list as the client sees it, with the address of its feed (a key in it stands for sign-in)."""
    feed = f"http://{req.headers.get('Host')}/v1/curated-lists/{r['id']}/feed?key={sign('feed:' + r['id'])[:16]}"
    return dict({k: v for k, v in r.items() if not k.startswith("_")}, feed_url=feed, item_count=len(r.get("_items", [])))


def curated_fields(req):
    b = req.body
    name = str(b.get("name") or "").strip()
    need(name, "A list needs a name.", 422, "name")
    need(b.get("media_type") in ("movie", "tv", "all") and isinstance(b.get("filter"), dict), "media_type or filter is not valid")
    same = [r for r in rows["curated_lists"].values() if r["_user"] == req.user and r["name"].lower() == name.lower()]
    taken = [r for r in same if r["id"] != (req.m[0] if req.m else None)]
    need(not taken, f"You already have a list named \u201c{taken[0]['name'] if taken else name}\u201d.", 409, "name_taken")
    return {"name": name, "media_type": b["media_type"], "filter": b["filter"], "requests_new_titles": bool(b.get("requests_new_titles"))}


def own_curated(req):
    r = rows["curated_lists"].get(req.m[0])
    need(r, "That list no longer exists.", 404, "not_found")
    need(r["_user"] == req.user, "Only the list\u2019s owner can change it.", 403, "forbidden")
    return r


def curated_list_post(req):
    t = now()
    r = dict(curated_fields(req), id=str(uuid.uuid4()), owner_user_id=req.user, created_at=t, updated_at=t,
             refreshed_at=None, last_added=0, last_removed=0, refresh_error=None, _items=[])
    put_row("curated_lists", r["id"], r, req.user)
    return curated_answer(req, rows["curated_lists"][r["id"]])


def curated_list_put(req):
    r = own_curated(req)
    r.update(curated_fields(req), updated_at=now())
    return curated_answer(req, r)


def curated_list_delete(req):
    own_curated(req)
    del rows["curated_lists"][req.m[0]]
    for pins in curated_pins.values():
        pins.discard(req.m[0])
    return 204, None


def curated_pin_put(req):
    r = rows["curated_lists"].get(req.m[0])
    need(r, "That list no longer exists.", 404, "not_found")
    check_ids(req, [r["_user"]])
    pins = curated_pins.setdefault(req.user, set())
    (pins.add if req.body.get("pinned") else pins.discard)(r["id"])
    return {"pinned": sorted(pins)}


def curated_items_get(req):
    r = rows["curated_lists"].get(req.m[0])
    need(r, "That list no longer exists.", 404, "not_found")
    check_ids(req, [r["_user"]])
    return {"items": r.get("_items", [])}


def curated_items_put(req):
    """A refresh the owner's app ran: the titles now (what joined and left is counted here), or why it failed."""
    r, items = own_curated(req), req.body.get("items")
    if items is not None:
        key = lambda e: (e.get("media_type"), e.get("id"))
        old, new = {key(e) for e in r.get("_items", [])}, {key(e) for e in items}
        r.update(_items=items, last_added=len(new - old), last_removed=len(old - new))
    r.update(refreshed_at=now(), refresh_error=req.body.get("refresh_error"))
    return curated_answer(req, r)


def curated_feed(req):
    """The list's titles for Radarr and Sonarr, which fetch it without signing in."""
    r = rows["curated_lists"].get(req.m[0])
    need(r and hmac.compare_digest(req.q.get("key", ""), sign("feed:" + r["id"])[:16]), "No such feed.", 404, "not_found")
    return 200, [{"tmdb_id": e.get("id"), "title": e.get("title") or e.get("name"), "media_type": e.get("media_type")}
                 for e in r.get("_items", [])]


def pipeline_events_get(req):
    ids, q = set(user_ids(req)), req.q
    since = float(q.get("since") or "-inf")
    found = [r for r in rows["pipeline_events"].values() if r["_user"] in ids and float(r.get("timestamp") or 0) > since
             and (not q.get("watchlist_item_id") or r.get("watchlist_item_id") == q["watchlist_item_id"])
             and (not q.get("tmdb_id") or str(r.get("tmdb_id")) == q["tmdb_id"])]
    return {"events": newest(found, "timestamp", int(q["limit"]) if q.get("limit") else None)}


def pipeline_events_post(req):
    b = dict(req.body, user_id=req.body.get("user_id") or req.user)
    check_ids(req, [b["user_id"]])
    need(b.get("event_type") and b.get("tmdb_id") is not None, "Incomplete event.")
    b.setdefault("id", str(uuid.uuid4()))
    b.setdefault("timestamp", now())
    return put_row("pipeline_events", b["id"], b, b["user_id"])


def rename_history_get(req):
    limit = int(req.q["limit"]) if req.q.get("limit") else None
    return {"entries": newest([r for r in rows["rename_history"].values() if r["_user"] == req.user], "date", limit)}


def rename_history_post(req):
    b = dict(req.body, user_id=req.user)
    need(b.get("original_filename") and b.get("renamed_filename"), "Incomplete entry.")
    b.setdefault("id", str(uuid.uuid4()))
    b.setdefault("date", now())
    return put_row("rename_history", b["id"], b, req.user)


def progress_key(uid, r):
    return f"{uid}:{r.get('tmdb_id')}:{r.get('season_number')}:{r.get('episode_number')}"


def watch_progress_get(req):
    return {"records": newest([r for r in rows["watch_progress"].values() if r["_user"] == req.user], "updated_at")}


def watch_progress_put(req):
    b = req.body
    need(b.get("tmdb_id") is not None and b.get("duration_ms") is not None, "Incomplete record.")
    b.setdefault("updated_at", now())
    old = rows["watch_progress"].get(progress_key(req.user, b))
    if old and float(old["updated_at"]) > float(b["updated_at"]):  # an older report never overwrites a newer one
        return {k: v for k, v in old.items() if not k.startswith("_")}
    return put_row("watch_progress", progress_key(req.user, b), b, req.user)


def watched_get(req):
    ids = set(household_ids(req.user))
    return {"records": newest([r for r in rows["watched"].values() if r["_user"] in ids], "added_at")}


def watched_delete(req):
    uid, keys = req.body.get("user_id") or req.user, set(req.body.get("keys") or [])
    check_ids(req, [uid])
    gone = [k for k, r in rows["watched"].items() if r["_user"] == uid and r.get("key") in keys]
    for k in gone:
        del rows["watched"][k]
    return {"deleted": len(gone)}


def device_links_get(req):
    check_ids(req, [req.m[0]])
    return {"devices": sorted(devices.get(req.m[0], {}).values(), key=lambda d: d["linked_at"])}


# ---- handlers: proxy, TMDB, feedback, analytics ----------------------------------------------------------
def health(req):
    return {"ok": True, "services": {"tmdb": bool(CATALOGUE), "ai": True},
            "message": "The stand-in answers TMDB from its catalogue and reads file names by plain rules (no model)."}


# ---- handlers: the AI service, by plain rules (no model can be had here) --------------------------------
VIDEO_EXT = re.compile(r"\.(mkv|mp4|m4v|avi|mov|wmv|ts|m2ts|webm|mpg|mpeg|flv)$", re.I)
EPISODE_MARK = re.compile(r"(?<![a-z0-9])(?:s(\d{1,2})[ -]?e(\d{1,3})|(\d{1,2})x(\d{2,3}))(?![0-9])", re.I)
ABSOLUTE_MARK = re.compile(r"\s-\s(\d{1,4})(?:v\d)?(?![0-9])")
YEAR_MARK = re.compile(r"(?<![0-9])(19\d{2}|20\d{2})(?![0-9])")
TAG_MARK = re.compile(r"(?<![a-z0-9])(2160p|1080p|1080i|720p|576p|480p|4k|uhd|blu-?ray|web-?dl|web-?rip|hdtv|dvd-?rip|"
                      r"bd-?rip|remux|x26[45]|h[ .]?26[45]|hevc|proper|repack|extended|unrated)(?![a-z0-9])", re.I)


def read_name(name):
    """{title, media_type, year?, season?, episode?} read from one release name; None when it holds no title."""
    text = VIDEO_EXT.sub("", name or "")
    anime = text.lstrip().startswith("[")  # a bracketed release group first, as anime releases have
    text = re.sub(r"[._]+", " ", re.sub(r"^\s*\[[^\]]*\]\s*", "", text))
    answer = {"media_type": "anime" if anime else "movie"}
    ep = EPISODE_MARK.search(text)
    absolute = anime and not ep and ABSOLUTE_MARK.search(text)
    if ep:
        answer.update(media_type="anime" if anime else "series",
                      season=int(ep.group(1) or ep.group(3)), episode=int(ep.group(2) or ep.group(4)))
        text = text[:ep.start()]
    elif absolute:
        answer["episode"] = int(absolute.group(1))
        text = text[:absolute.start()]
    tag = TAG_MARK.search(text)
    text = text[:tag.start()] if tag else text
    years = [y for y in YEAR_MARK.finditer(text) if text[:y.start()].strip(" ([")]  # a year first is part of the title
    if years:
        answer["year"] = int(years[-1].group(1))
        text = text[:years[-1].start()]
    title = " ".join(re.sub(r"[()\[\]]", " ", text).split()).strip(" -")
    if not re.search(r"[^\W\d_]", title) or re.fullmatch(r"[0-9a-f]{8,}", title.replace(" ", ""), re.I):
        return None  # nothing, or a hash-like obfuscated name
    answer["title"] = title
    return answer


def ai_identify(req):
    """What a file name means: read from the name, else from its folder's name; {} when neither says."""
    need(req.body.get("filename"), "filename is missing", 422)
    return read_name(req.body["filename"]) or read_name(req.body.get("parent_folder")) or {}


def ai_audio_language(req):
    """The spoken language of a WAV sample: without a model the stand-in can't tell, and says so (null)."""
    wav = base64.b64decode(req.body.get("audio_wav_base64") or "", validate=True)
    need(wav[:4] == b"RIFF" and wav[8:12] == b"WAVE", "audio_wav_base64 is not a WAV file", 422)
    return {"language": None}


def tmdb_summary(e):
    return {k: v for k, v in e.items() if not isinstance(v, (dict, list)) or k == "genre_ids"}


def tmdb(req):
    path, q = req.m[0].strip("/"), req.q
    m = re.fullmatch(r"search/(movie|tv)", path)
    if m:
        kind, words = m.group(1), q.get("query", "").lower().replace("&", "and").split()
        need(words, "query is missing", 422)
        year = q.get("year") or q.get("first_air_date_year") or q.get("primary_release_year")
        date, name = ("release_date", "title") if kind == "movie" else ("first_air_date", "name")
        hits = [tmdb_summary(e) for e in CATALOGUE[kind]
                if all(w in (e[name] + " " + e.get("original_" + name, "")).lower().replace("&", "and") for w in words)
                and (not year or e.get(date, "").startswith(year))]
        return {"page": 1, "results": hits, "total_results": len(hits), "total_pages": 1}
    m = re.fullmatch(r"(movie|tv)/(\d+)(?:/season/(\d+))?", path)
    entry = m and next((e for e in CATALOGUE[m.group(1)] if e["id"] == int(m.group(2))), None)
    if m and entry and m.group(3) is not None:
        entry = next((s for s in entry.get("seasons", []) if s["season_number"] == int(m.group(3))), None)
        if entry:
            return entry
    elif entry:
        extra = set(q.get("append_to_response", "").split(","))  # sub-objects come only when asked, as at TMDB
        answer = {k: v for k, v in entry.items()
                  if k not in ("credits", "videos", "external_ids", "reviews", "images", "stand_in") or k in extra}
        if "seasons" in answer:  # a show's seasons come without their episodes, as at TMDB
            answer["seasons"] = [{k: v for k, v in s.items() if k != "episodes"} for s in answer["seasons"]]
        return answer
    return 404, {"status_code": 34, "status_message": "The resource you requested could not be found."}


def tmdb_entries(kind=None):
    """(kind, entry) of the catalogue's movies and series."""
    return [(k, e) for k in ("movie", "tv") if kind in (None, k) for e in CATALOGUE[k]]


def tmdb_names(kind, e):
    name = "title" if kind == "movie" else "name"
    return (e[name] + " " + e.get("original_" + name, "")).lower()


def tmdb_listing(kind, e, **extra):
    return dict(tmdb_summary(e), media_type=kind, **extra)


def tmdb_page(hits):
    return {"page": 1, "results": hits, "total_results": len(hits), "total_pages": 1}


def tmdb_entry(kind, tmdb_id):
    entry = next((e for e in CATALOGUE[kind] if e["id"] == int(tmdb_id)), None)
    need(entry, "The resource you requested could not be found.", 404, "not_found")
    return entry


def tmdb_search_multi(req):
    words = req.q.get("query", "").lower().split()
    need(words, "query is missing", 422)
    return tmdb_page([tmdb_listing(k, e) for k, e in tmdb_entries() if all(w in tmdb_names(k, e) for w in words)])


def tmdb_people():
    """person id -> the person, with the catalogue's titles they play in (from the titles' cast)."""
    people = {}
    for kind, e in tmdb_entries():
        for c in e.get("credits", {}).get("cast", []):
            p = people.setdefault(c["id"], {"id": c["id"], "name": c["name"], "profile_path": c.get("profile_path"),
                                            "known_for_department": "Acting", "biography": "", "credits": []})
            p["credits"].append(tmdb_listing(kind, e, character=c.get("character")))
    for extra in CATALOGUE.get("person", []):
        people.setdefault(extra["id"], {"credits": []}).update(extra)
    return people


def tmdb_search_person(req):
    words = req.q.get("query", "").lower().split()
    need(words, "query is missing", 422)
    hits = [dict({k: v for k, v in p.items() if k not in ("credits", "biography")}, known_for=p["credits"][:3])
            for p in tmdb_people().values() if all(w in p["name"].lower() for w in words)]
    return tmdb_page(hits)


def tmdb_person(req):
    p = tmdb_people().get(int(req.m[0]))
    need(p, "The resource you requested could not be found.", 404, "not_found")
    return {k: v for k, v in p.items() if k != "credits"}


def tmdb_person_credits(req):
    p = tmdb_people().get(int(req.m[0]))
    need(p, "The resource you requested could not be found.", 404, "not_found")
    return {"id": p["id"], "cast": p["credits"], "crew": []}


def tmdb_trending(req):
    kind, window = req.m  # day: by popularity; week: by votes
    key = "popularity" if window == "day" else "vote_count"
    hits = sorted(tmdb_entries(None if kind == "all" else kind), key=lambda ke: -ke[1].get(key, 0))
    return tmdb_page([tmdb_listing(k, e) for k, e in hits])


def tmdb_discover(req):
    """TMDB's discover over the catalogue: the filters the app sends, its sort, 20 a page."""
    kind, q = req.m[0], req.q
    movie = kind == "movie"

    def ids(name):
        return {int(p) for p in re.split(r"[,|]", q.get(name, "")) if p}

    def num(name):
        return float(q[name]) if q.get(name) else None

    date_key = "release_date" if movie else "first_air_date"
    day = q.get(("primary_release_date" if movie else "first_air_date") + ".gte")
    country, certs = q.get("certification_country", "US"), set(filter(None, q.get("certification", "").split("|")))
    region = q.get("watch_region", "US")

    def keeps(e):
        stand_in = e.get("stand_in", {})
        providers = set(stand_in.get("watch_providers", {}).get(region, []))
        runtime = e.get("runtime") if movie else (e.get("episode_run_time") or [None])[0]
        genres = set(e.get("genre_ids", []))
        return ((not ids("with_genres") or ids("with_genres") & genres) and not ids("without_genres") & genres
                and (not ids("with_watch_providers") or ids("with_watch_providers") & providers)
                and not ids("without_watch_providers") & providers
                and (not ids("with_networks") or ids("with_networks") & {n["id"] for n in e.get("networks", [])})
                and (not certs or stand_in.get("certifications", {}).get(country) in certs)
                and (not day or e.get(date_key, "") >= day)
                and all(v is None or (e.get(f) or 0) >= v for f, v in
                        (("vote_average", num("vote_average.gte")), ("vote_count", num("vote_count.gte"))))
                and (num("with_runtime.gte") is None or runtime is not None and runtime >= num("with_runtime.gte"))
                and (num("with_runtime.lte") is None or runtime is not None and runtime <= num("with_runtime.lte")))

    field, _, order = q.get("sort_by", "popularity.desc").rpartition(".")
    field = {"primary_release_date": "release_date", "title": "title", "name": "name"}.get(field, field)
    hits = sorted((e for _, e in tmdb_entries(kind) if keeps(e)), key=lambda e: e.get(field) or 0, reverse=order == "desc")
    page = int(q.get("page") or 1)
    return {"page": page, "results": [tmdb_listing(kind, e) for e in hits[(page - 1) * 20:page * 20]],
            "total_results": len(hits), "total_pages": max(1, -(-len(hits) // 20))}


def tmdb_on_the_air(req):
    return tmdb_page([tmdb_listing("tv", e) for _, e in tmdb_entries("tv") if e.get("stand_in", {}).get("on_the_air")])


def tmdb_now_playing(req):
    region = req.q.get("region", "US")
    return tmdb_page([tmdb_listing("movie", e) for _, e in tmdb_entries("movie")
                      if region in e.get("stand_in", {}).get("in_theaters", [])])


def tmdb_collection(req):
    c = next((c for c in CATALOGUE.get("collection", []) if c["id"] == int(req.m[0])), None)
    need(c, "The resource you requested could not be found.", 404, "not_found")
    return {"id": c["id"], "name": c["name"], "parts": [tmdb_listing("movie", tmdb_entry("movie", i)) for i in c["parts"]]}


def tmdb_reviews(req):
    all_reviews = tmdb_entry(req.m[0], req.m[1]).get("reviews", {}).get("results", [])
    page, size = int(req.q.get("page", "1")), 20
    pages = max(1, -(-len(all_reviews) // size))
    return {"id": int(req.m[1]), "page": page, "results": all_reviews[(page - 1) * size:page * size],
            "total_pages": pages, "total_results": len(all_reviews)}


def tmdb_images(req):
    return dict({"id": int(req.m[1]), "logos": [], "posters": [], "backdrops": []},
                **tmdb_entry(req.m[0], req.m[1]).get("images", {}))


def tmdb_genres(req):
    genres = {g["id"]: g for _, e in tmdb_entries(req.m[0]) for g in e.get("genres", [])}
    return {"genres": sorted(genres.values(), key=lambda g: g["id"])}


# TMDB's reference lists the catalogue entries point into: certifications by country, streaming services' names.
CERTIFICATIONS = {"movie": {"US": ["NR", "G", "PG", "PG-13", "R", "NC-17"], "GB": ["U", "PG", "12A", "12", "15", "18"]},
                  "tv": {"US": ["NR", "TV-Y", "TV-Y7", "TV-G", "TV-PG", "TV-14", "TV-MA"], "GB": ["U", "PG", "12", "15", "18"]}}
PROVIDER_NAMES = {8: "Netflix", 9: "Amazon Prime Video", 15: "Hulu", 337: "Disney Plus", 350: "Apple TV+", 1899: "Max"}


def tmdb_certifications(req):
    return {"certifications": {country: [{"certification": c, "meaning": "", "order": i} for i, c in enumerate(certs)]
                               for country, certs in CERTIFICATIONS[req.m[0]].items()}}


def tmdb_watch_providers(req):
    """The services titles of that kind stream on in watch_region, as TMDB lists them."""
    region = req.q.get("watch_region", "US")
    seen = {p for _, e in tmdb_entries(req.m[0]) for p in e.get("stand_in", {}).get("watch_providers", {}).get(region, [])}
    return {"results": [{"provider_id": p, "provider_name": PROVIDER_NAMES.get(p, f"Service {p}"), "display_priority": i}
                        for i, p in enumerate(sorted(seen))]}


def tmdb_find(req):
    source, value = req.q.get("external_source", ""), req.m[0]
    need(source in ("imdb_id", "tvdb_id"), "external_source is not valid", 422)

    def known(e):
        return str(e.get(source) or e.get("external_ids", {}).get(source)) == value
    return {f"{k}_results": [tmdb_listing(k, e) for _, e in tmdb_entries(k) if known(e)] for k in ("movie", "tv")}


def omdb(req):
    """OMDb's answer for an IMDb id (`i=`), from the catalogue entry with that id."""
    imdb = req.q.get("i", "")
    e = next((e for _, e in tmdb_entries() if imdb and imdb in (e.get("imdb_id"), e.get("external_ids", {}).get("imdb_id"))), None)
    if not e or "omdb" not in e.get("stand_in", {}):
        return {"Response": "False", "Error": "Movie not found!"}
    return dict(e["stand_in"]["omdb"], Response="True", imdbID=imdb)


def tmdb_image(req):
    """TMDB's image host (`<size>/<file>`): a generated PNG, one solid disc on a plain ground, its hue taken from the
    path so titles differ. `w<N>` is N wide in the 2:3 of posters and profiles, `h<M>` gives the height, `original`
    is 500 wide; a `.png` file (TMDB's logos) is 5:2 on a clear ground."""
    size, name = req.m
    wm, hm, logo = re.match(r"w(\d+)", size), re.search(r"h(\d+)", size), name.lower().endswith(".png")
    w = int(wm.group(1)) if wm else int(hm.group(1)) * 2 // 3 if hm else 500
    h = int(hm.group(1)) if hm else w * 2 // 5 if logo else w * 3 // 2
    w, h = min(max(w, 8), 2000), min(max(h, 8), 3000)
    hue = hashlib.sha256(req.path.encode()).digest()[0] / 255
    fg, bg = (bytes(round(c * 255) for c in colorsys.hls_to_rgb(hue, light, 0.6)) for light in (0.6, 0.2))
    fg, bg = (fg + b"\xff", bytes(4)) if logo else (fg, bg)
    r, rows = min(w, h) * 0.35, []
    for y in range(h):
        dy = y + 0.5 - h / 2
        half = int((r * r - dy * dy) ** 0.5) if abs(dy) < r else 0
        rows.append(b"\0" + bg * (w // 2 - half) + fg * (2 * half) + bg * (w - w // 2 - half))
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    png = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6 if logo else 2, 0, 0, 0))
           + chunk(b"IDAT", zlib.compress(b"".join(rows))) + chunk(b"IEND", b""))
    return 200, png, {"Content-Type": "image/png"}


def feedback_post(req):
    b = req.body
    need(b.get("install_id") and (b.get("message") or "").strip(), "Write a message first.", 422, "empty_message")
    need(len(json.dumps(b.get("screenshots") or [])) < 8_000_000, "The screenshots are too large.", 413, "too_large")
    hour = [r for r in rows["feedback"].values() if r["install_id"] == b["install_id"] and r["at"] > now() - 3600]
    need(len(hour) < 20, "Too many reports in the last hour.", 429, "rate_limited")
    fid = str(uuid.uuid4())
    rows["feedback"][fid] = dict(b, id=fid, at=now(), _user=None)
    return {"id": fid}


def analytics_event(req):
    b = req.body
    need(b.get("event") and isinstance(b.get("properties", {}), dict), "event and properties are needed")
    eid = str(uuid.uuid4())
    rows["analytics_events"][eid] = dict(b, id=eid, _user=req.user)
    return {}


def report_filenames(req):
    need(req.body.get("client_id") == req.user, "That client id isn't yours.", 403, "forbidden")
    names = req.body.get("filenames")
    need(isinstance(names, list) and all(isinstance(n, dict) and n.get("final_filename") for n in names),
         "filenames must be a list of {original_filename, final_filename}")
    rid = str(uuid.uuid4())
    rows["filename_reports"][rid] = {"filenames": names, "at": now(), "_user": req.user}
    return {}


# ---- test-only calls (a test's own way to set what a real server learns elsewhere) ---------------------
def test_plan(req):
    """Sets a user's plan as the billing side would: {user_id, tier, source?, billing?, expires_at?, purchased_member_seats?}."""
    b = req.body
    need(b.get("user_id") and b.get("tier") in TIERS, "user_id and a known tier are needed")
    plans[b["user_id"]] = {"tier": b["tier"], "source": b.get("source", "paddle_webhook"), "billing": b.get("billing"),
                           "expires_at": b.get("expires_at"), "purchased_member_seats": b.get("purchased_member_seats", 0)}
    if b["tier"] == "household":
        household_of(b["user_id"])
    return entitlement(b["user_id"])


def test_rows(req):
    """Puts one record into a table the client only reads (watched, episode_requests, curated_lists...) for user_id."""
    table, b = req.m[0], req.body
    need(table in rows and b.get("user_id") and isinstance(b.get("record"), dict), "user_id and record are needed")
    r = dict(b["record"])
    r.setdefault("id", str(uuid.uuid4()))
    return put_row(table, r["id"], r, b["user_id"])


def test_join(req):
    """Takes up invite `code` for user_id (as the joining member's app would), or with owner_id joins without one."""
    b = req.body
    i = invites.get(b.get("code") or "")
    need(b.get("user_id") and (i and i["status"] == "pending" or b.get("owner_id")), "user_id and a live code are needed")
    owner = i["household"] if i else b["owner_id"]
    need(owner != b["user_id"], "That's your own household.", 409)
    join(b["user_id"], owner, b.get("name") or (i and i["name"]), i)
    return {"household_id": owner}


def test_paddle_complete(req):
    """Completes a checkout the way Paddle's webhook would."""
    c = checkouts.pop(req.body.get("checkout_id", ""), None)
    need(c, "Unknown checkout.", 404)
    b, p = c["body"], dict(own_plan(c["user_id"]))
    if b["kind"] == "plan":
        p.update(tier=b["tier"], billing=b["billing"], source="paddle_webhook",
                 expires_at=now() + (366 if b["billing"] == "annual" else 31) * 86400)
    else:
        p["purchased_member_seats"] = (p.get("purchased_member_seats") or 0) + PACKS[b["pack"]]
    plans[c["user_id"]] = p
    if p["tier"] == "household":
        household_of(c["user_id"])
    return entitlement(c["user_id"])


# ---- Google and Apple sign-in stand-ins ---------------------------------------------------------------
def provider_token(iss, aud, email, nonce=None):
    t = int(now())
    claims = {"iss": iss, "aud": aud, "sub": sign(iss + email)[:21], "email": email, "email_verified": True,
              "iat": t, "exp": t + 600}
    if nonce:
        claims["nonce"] = nonce
    return jwt(claims)


def google_authorize(req):
    q = req.q
    need(q.get("response_type") == "code" and q.get("code_challenge_method") == "S256" and q.get("code_challenge")
         and q.get("client_id") and q.get("state"), "Not a code flow with an S256 challenge.")
    need(re.fullmatch(r"http://(127\.0\.0\.1|localhost):\d+/.*", q.get("redirect_uri", "")),
         "redirect_uri must be a loopback address.")
    code = secrets.token_urlsafe(24)
    sign_in_codes[code] = {"client_id": q["client_id"], "redirect_uri": q["redirect_uri"], "at": now(),
                           "challenge": q["code_challenge"], "email": q.get("login_hint") or SIGNIN_EMAIL}
    return 302, None, {"Location": q["redirect_uri"] + "?" + urlencode({"code": code, "state": q["state"]})}


def google_token(req):
    b = req.body
    c = sign_in_codes.pop(b.get("code", ""), None)
    ok = (c and b.get("grant_type") == "authorization_code" and c["at"] > now() - 600
          and b.get("client_id") == c["client_id"] and b.get("redirect_uri") == c["redirect_uri"]
          and b64(hashlib.sha256(b.get("code_verifier", "").encode()).digest()) == c["challenge"])
    if not ok:
        return 400, {"error": "invalid_grant", "error_description": "Bad code, redirect or verifier."}
    return {"id_token": provider_token(GOOGLE_ISS, c["client_id"], c["email"]), "access_token": secrets.token_urlsafe(24),
            "token_type": "Bearer", "expires_in": 3599, "scope": "openid email profile"}


def apple_authorize(req):
    """Apple answers with a page that posts the result to redirect_uri (response_mode=form_post)."""
    q = req.q
    need(q.get("client_id") and q.get("state") and q.get("nonce") and q.get("redirect_uri", "").startswith("http"),
         "client_id, state, nonce and redirect_uri are needed.")
    email = q.get("login_hint") or SIGNIN_EMAIL
    fields = {"state": q["state"], "code": secrets.token_urlsafe(24),
              "id_token": provider_token(APPLE_ISS, q["client_id"], email, q["nonce"]),
              "user": json.dumps({"email": email})}
    inputs = "".join(f'<input type="hidden" name="{k}" value="{v.replace(chr(34), "&quot;")}">' for k, v in fields.items())
    page = (f'<!doctype html><html><body onload="document.forms[0].submit()"><form method="post" '
            f'action="{q["redirect_uri"]}">{inputs}<noscript><button>Continue</button></noscript></form></body></html>')
    return 200, page.encode(), {"Content-Type": "text/html; charset=utf-8"}


# ---- dispatch ---------------------------------------------------------------------------------------
OPEN, TOKEN = False, True  # whether a route needs a session token
ROUTES = [
    ("POST", r"v1/auth/token", auth_token, OPEN),
    ("POST", r"v1/auth/refresh", auth_refresh, OPEN),
    ("POST", r"v1/auth/google", auth_provider("google"), OPEN),
    ("POST", r"v1/auth/apple", auth_provider("apple"), OPEN),
    ("POST", r"v1/auth/signout", auth_signout, OPEN),
    ("POST", r"v1/auth/migrations", auth_migrations, TOKEN),
    ("POST", r"v1/auth/apple/return", apple_return, OPEN),
    ("GET", r"v1/account/config", account_config, OPEN),
    ("GET", r"v1/account", account_get, TOKEN),
    ("POST", r"v1/account/identities", account_link, TOKEN),
    ("GET", r"v1/invites", invites_get, TOKEN),
    ("GET", r"v1/entitlement", entitlement_get, TOKEN),
    ("GET", r"v1/household", household_get, TOKEN),
    ("POST", r"v1/household/leave", household_leave, TOKEN),
    ("GET", r"v1/media-server", media_server_get, TOKEN),
    ("PUT", r"v1/media-server", media_server_put, TOKEN),
    ("PATCH", r"v1/households/([^/]+)/members/([^/]+)", member_patch, TOKEN),
    ("DELETE", r"v1/households/([^/]+)/members/([^/]+)", member_delete, TOKEN),
    ("POST", r"v1/households/([^/]+)/transfer", household_transfer, TOKEN),
    ("PUT", r"v1/households/([^/]+)/profiles/([^/]+)", profile_put, TOKEN),
    ("POST", r"v1/invites", invite_create, TOKEN),
    ("PATCH", r"v1/invites/([^/]+)", invite_patch, TOKEN),
    ("DELETE", r"v1/invites/([^/]+)", invite_revoke, TOKEN),
    ("GET", r"v1/invites/([^/]+)/status", invite_status, TOKEN),
    ("POST", r"v1/households/([^/]+)/members/([^/]+)/jellyfin", member_jellyfin, TOKEN),
    ("POST", r"v1/paddle/checkout", paddle_checkout, TOKEN),
    ("GET", r"v1/paddle/portal", paddle_portal, TOKEN),
    ("GET", r"v1/user-settings/([^/]+)", settings_get, TOKEN),
    ("PUT", r"v1/user-settings/([^/]+)", settings_put, TOKEN),
    ("GET", r"v1/device-state/([^/]+)", device_state_get, TOKEN),
    ("PUT", r"v1/device-state/([^/]+)", device_state_put, TOKEN),
    ("GET", r"v1/households/([^/]+)/profiles", profiles_get, TOKEN),
    ("GET", r"v1/watchlist", watchlist_get, TOKEN),
    ("GET", r"v1/watchlist/settings", watchlist_settings, TOKEN),
    ("PUT", r"v1/watchlist/settings", watchlist_settings_put, TOKEN),
    ("PUT", r"v1/watchlist/([^/]+)", watchlist_put, TOKEN),
    ("DELETE", r"v1/watchlist/([^/]+)", watchlist_delete, TOKEN),
    ("GET", r"v1/episode-requests", episode_requests_get, TOKEN),
    ("GET", r"v1/curated-lists", curated_lists_get, TOKEN),
    ("POST", r"v1/curated-lists", curated_list_post, TOKEN),
    ("PUT", r"v1/curated-lists/([^/]+)", curated_list_put, TOKEN),
    ("DELETE", r"v1/curated-lists/([^/]+)", curated_list_delete, TOKEN),
    ("PUT", r"v1/curated-lists/([^/]+)/pin", curated_pin_put, TOKEN),
    ("GET", r"v1/curated-lists/([^/]+)/items", curated_items_get, TOKEN),
    ("PUT", r"v1/curated-lists/([^/]+)/items", curated_items_put, TOKEN),
    ("GET", r"v1/curated-lists/([^/]+)/feed", curated_feed, OPEN),
    ("GET", r"v1/pipeline-events", pipeline_events_get, TOKEN),
    ("POST", r"v1/pipeline-events", pipeline_events_post, TOKEN),
    ("GET", r"v1/rename-history", rename_history_get, TOKEN),
    ("POST", r"v1/rename-history", rename_history_post, TOKEN),
    ("GET", r"v1/watch-progress", watch_progress_get, TOKEN),
    ("PUT", r"v1/watch-progress", watch_progress_put, TOKEN),
    ("GET", r"v1/watched", watched_get, TOKEN),
    ("POST", r"v1/watched/delete", watched_delete, TOKEN),
    ("GET", r"v1/device-links/([^/]+)", device_links_get, TOKEN),
    ("GET", r"v1/health", health, OPEN),
    ("GET", r"v1/tmdb/search/multi", tmdb_search_multi, TOKEN),
    ("GET", r"v1/tmdb/search/person", tmdb_search_person, TOKEN),
    ("GET", r"v1/tmdb/person/(\d+)", tmdb_person, TOKEN),
    ("GET", r"v1/tmdb/person/(\d+)/combined_credits", tmdb_person_credits, TOKEN),
    ("GET", r"v1/tmdb/trending/(all|movie|tv)/(day|week)", tmdb_trending, TOKEN),
    ("GET", r"v1/tmdb/discover/(movie|tv)", tmdb_discover, TOKEN),
    ("GET", r"v1/tmdb/tv/on_the_air", tmdb_on_the_air, TOKEN),
    ("GET", r"v1/tmdb/movie/now_playing", tmdb_now_playing, TOKEN),
    ("GET", r"v1/tmdb/collection/(\d+)", tmdb_collection, TOKEN),
    ("GET", r"v1/tmdb/(movie|tv)/(\d+)/reviews", tmdb_reviews, TOKEN),
    ("GET", r"v1/tmdb/(movie|tv)/(\d+)/images", tmdb_images, TOKEN),
    ("GET", r"v1/tmdb/genre/(movie|tv)/list", tmdb_genres, TOKEN),
    ("GET", r"v1/tmdb/certification/(movie|tv)/list", tmdb_certifications, TOKEN),
    ("GET", r"v1/tmdb/watch/providers/(movie|tv)", tmdb_watch_providers, TOKEN),
    ("GET", r"v1/tmdb/find/([^/]+)", tmdb_find, TOKEN),
    ("GET", r"v1/tmdb/(.+)", tmdb, TOKEN),
    ("GET", r"v1/omdb", omdb, TOKEN),
    ("GET", r"tmdb-images/([^/]+)/(.+)", tmdb_image, OPEN),
    ("POST", r"v1/ai/identify", ai_identify, TOKEN),
    ("POST", r"v1/ai/audio-language", ai_audio_language, TOKEN),
    ("POST", r"v1/feedback", feedback_post, OPEN),
    ("POST", r"v1/analytics/report-filenames", report_filenames, TOKEN),
    ("POST", r"v1/analytics/events", analytics_event, TOKEN),
    ("POST", r"test/plan", test_plan, OPEN),
    ("POST", r"test/paddle/complete", test_paddle_complete, OPEN),
    ("POST", r"test/rows/(\w+)", test_rows, OPEN),
    ("POST", r"test/join", test_join, OPEN),
    ("GET", r"oauth/google/authorize", google_authorize, OPEN),
    ("POST", r"oauth/google/token", google_token, OPEN),
    ("GET", r"oauth/apple/authorize", apple_authorize, OPEN),
]


class Request:
    def __init__(self, method, path, query, headers, raw):
        self.method, self.path, self.headers = method, path, headers
        self.q = dict(parse_qsl(query, keep_blank_values=True))
        if "json" in headers.get("Content-Type", "") or raw[:1] in (b"{", b"["):
            self.body = json.loads(raw or b"{}")
        else:
            self.body = dict(parse_qsl(raw.decode(), keep_blank_values=True))
        bearer = headers.get("Authorization", "")
        self.claims = read_jwt(bearer[7:]) if bearer.startswith("Bearer ") else None
        self.user = self.claims and self.claims.get("sub")
        self.m = ()


def dispatch(req):
    """(status, body, headers) for one request."""
    known = False
    for method, pattern, handler, needs_token in ROUTES:
        m = re.fullmatch(pattern, req.path)
        if not m:
            continue
        known = True
        if method != req.method:
            continue
        if PROXY_KEY and req.headers.get("X-Proxy-Key") != PROXY_KEY and not req.path.startswith(("oauth/", "test/", "v1/auth/apple/return", "tmdb-images/")):
            raise Fail(401, "Unknown client.", "proxy_key")
        if needs_token and not req.user:
            raise Fail(401, "Sign in again.", "unauthorized")
        req.m = tuple(unquote(g) for g in m.groups())
        with LOCK:
            out = handler(req)
        if isinstance(out, tuple):
            return out if len(out) == 3 else (out[0], out[1], {})
        return 200, out, {}
    raise Fail(405 if known else 404, "Not here.", "not_found")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def answer(self):
        url = urlsplit(self.path)
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            status, body, headers = dispatch(Request(self.command, url.path.strip("/"), url.query, self.headers, raw))
        except Fail as f:
            status, body, headers = f.status, {"detail": {"message": f.message, "error_code": f.code}}, {}
        except (ValueError, TypeError, KeyError, AttributeError) as e:  # a malformed request
            status, body, headers = 400, {"detail": {"message": f"Bad request: {e!r}", "error_code": "bad_request"}}, {}
        except Exception as e:  # a fault of the stand-in itself
            status, body, headers = 500, {"detail": {"message": f"Stand-in fault: {e!r}", "error_code": "internal"}}, {}
        data = body if isinstance(body, bytes) else b"" if body is None else json.dumps(body, default=list).encode()
        self.send_response(status)  # also sends the Date header
        headers.setdefault("Content-Type", "application/json")
        for k, v in headers.items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = answer

    def log_message(self, fmt, *args):
        if os.environ.get("STUB_LOG"):
            sys.stderr.write("stub: " + fmt % args + "\n")


def main():
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("STUB_PORT") or 0)
    httpd = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"http://127.0.0.1:{httpd.server_address[1]}", flush=True)
    httpd.serve_forever()


if __name__ == "__main__":
    main()
