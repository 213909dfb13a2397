#!/usr/bin/env python3
"""Stand-in for the game server, which is not rebuilt: just enough of it for the client to run here.

Usage: stubs/game_server.py PORT GAMES_FILE

Listens on 127.0.0.1:PORT. Messages both ways are a JSON object followed by char code 1 (the client
adds "\\n"). It prints each message it receives. After "auth" it remembers that client's name and icon
and sends it the lobby, {"m":"games","d":[...]}, first read from GAMES_FILE. On "join" {"id":...} it
seats that player in that game's members and sends the lobby to every connected client. No game rules.
"""
import json
import socket
import sys
import threading

lock = threading.Lock()
clients = {}  # connection -> {"name": ..., "icon": ...}


def send_lobby(conns, games):
    data = (json.dumps({"m": "games", "d": games}) + "\x01").encode("utf-8")
    for conn in conns:
        try:
            conn.sendall(data)
        except OSError:
            pass


def serve(conn, games):
    buffer = b""
    with conn:
        while True:
            chunk = conn.recv(8192)
            if not chunk:
                break
            buffer += chunk
            *messages, buffer = buffer.split(b"\x01")
            for raw in messages:
                if not raw.strip():
                    continue
                message = json.loads(raw.decode("utf-8"))
                print("received", json.dumps(message, ensure_ascii=False), flush=True)
                method, data = message.get("m"), message.get("d") or {}
                with lock:
                    if method == "auth":
                        clients[conn] = {"name": data.get("name"), "icon": data.get("icon")}
                        send_lobby([conn], games)
                    elif method == "join" and conn in clients:
                        for game in games:
                            if game["id"] == data.get("id"):
                                game.setdefault("members", []).append(clients[conn])
                        send_lobby(list(clients), games)
    with lock:
        clients.pop(conn, None)


def main():
    port, games_file = int(sys.argv[1]), sys.argv[2]
    with open(games_file, encoding="utf-8") as f:
        games = json.load(f)
    server = socket.create_server(("127.0.0.1", port))
    print("game server stand-in on 127.0.0.1:%d" % port, flush=True)
    while True:
        conn, _ = server.accept()
        threading.Thread(target=serve, args=(conn, games), daemon=True).start()


if __name__ == "__main__":
    main()
