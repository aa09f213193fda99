#!/usr/bin/env bash
# Stand-in for the bank (CMBC's gateway), which cannot be had here.
# Usage: bash stubs/cmbc-bank.sh DIR TEXT   (after `mvn package dependency:copy-dependencies`)
# In DIR it makes, where they are missing, the bank's key (cmbc.pfx, cmbc.cer) and a merchant's
# key (shanghu.pfx, shanghu.cer), both with password 1111; then it writes DIR/xx6.txt, the
# bank's reply carrying TEXT, made afresh on every run by stubs/CmbcBank.java.
set -eu
dir=$1 text=$2
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$dir"
for name in cmbc shanghu; do
  [ -f "$dir/$name.pfx" ] && [ -f "$dir/$name.cer" ] && continue
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=$name" \
    -keyout "$dir/$name.key" -out "$dir/$name.cer" 2>/dev/null
  openssl pkcs12 -export -inkey "$dir/$name.key" -in "$dir/$name.cer" -passout pass:1111 -out "$dir/$name.pfx"
  rm "$dir/$name.key"
done
LC_ALL=C.UTF-8 java -Dfile.encoding=UTF-8 -cp "$root/target/union-1.0.jar:$root/target/dependency/*" \
  "$root/stubs/CmbcBank.java" "$dir" "$text"
