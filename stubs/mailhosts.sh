#!/usr/bin/env bash
# Not part of TelraVex: sets up the local mail servers that the example mfetcher.cnf points at,
# for running the program by hand (the tests need none). Run as root on Debian: installs postfix
# (mailer type "Local only", loopback only) and dovecot-pop3d when they are missing, turns
# dovecot's SSL off and has it listen on loopback only, creates the mailbox users alice and bob
# (passwords alicepass and bobpass) and starts both servers. A second run does no harm.
set -euo pipefail

if ! dpkg -s postfix dovecot-pop3d >/dev/null 2>&1; then
  debconf-set-selections <<<'postfix postfix/main_mailer_type select Local only'
  debconf-set-selections <<<'postfix postfix/mailname string localhost'
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y postfix dovecot-pop3d
fi
postconf -e inet_interfaces=loopback-only
sed -i 's/^#\?listen = .*/listen = 127.0.0.1, ::1/' /etc/dovecot/dovecot.conf
sed -i -e 's/^ssl_\(cert\|key\) /#&/' -e 's/^ssl = .*/ssl = no/' \
  /etc/dovecot/conf.d/10-ssl.conf

for user in alice:alicepass bob:bobpass; do
  id "${user%%:*}" >/dev/null 2>&1 || useradd -m "${user%%:*}"
  chpasswd <<<"$user"
done

service postfix restart
service dovecot restart
