#!/bin/bash
# Starts the project's own MariaDB instance (lower_case_table_names=1, port 3307, data in .mariadb/)
# and creates the databases xdsreg and xdsrep (user xds / xds). Idempotent: returns at once when it already answers.
set -e
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
DATA="$ROOT/.mariadb"
PORT="${XDS_DB_PORT:-3307}"
SOCK="$DATA/mariadb.sock"
if ! command -v mariadbd >/dev/null && [ ! -x /usr/sbin/mariadbd ]; then
  apt-get install -y -q mariadb-server >/dev/null
fi
MARIADBD="$(command -v mariadbd || echo /usr/sbin/mariadbd)"
cli() { mariadb --protocol=socket -S "$SOCK" -uroot "$@"; }
DBS="CREATE DATABASE IF NOT EXISTS xdsreg; CREATE DATABASE IF NOT EXISTS xdsrep;"
if cli -e 'select 1' >/dev/null 2>&1; then exit 0; fi
# an instance of this project started from another checkout already serves the port
if mariadb -h127.0.0.1 -P"$PORT" -uxds -pxds -e "$DBS" >/dev/null 2>&1; then exit 0; fi
if [ ! -d "$DATA/db/mysql" ]; then
  mkdir -p "$DATA/db"
  mariadb-install-db --no-defaults --user="$(id -un)" --datadir="$DATA/db" --auth-root-authentication-method=normal \
    --skip-test-db --lower-case-table-names=1 >"$DATA/install.log" 2>&1
fi
"$MARIADBD" --no-defaults --user="$(id -un)" --datadir="$DATA/db" --socket="$SOCK" --port="$PORT" \
  --bind-address=127.0.0.1 --lower-case-table-names=1 --pid-file="$DATA/mariadb.pid" \
  --log-error="$DATA/mariadb.err" >/dev/null 2>&1 &
for i in $(seq 1 60); do cli -e 'select 1' >/dev/null 2>&1 && break; sleep 1; done
cli -e "$DBS CREATE USER IF NOT EXISTS 'xds'@'localhost' IDENTIFIED BY 'xds';
  CREATE USER IF NOT EXISTS 'xds'@'127.0.0.1' IDENTIFIED BY 'xds';
  GRANT ALL ON *.* TO 'xds'@'localhost'; GRANT ALL ON *.* TO 'xds'@'127.0.0.1';"
