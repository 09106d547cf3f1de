#!/bin/bash
# Makes this machine the utility node that the stand-ins in stubs/ need: the folders and settings
# the program reads, the dpn user's crontab for the legacy replication branch, and the vCenter
# stand-in listening on 127.0.0.1:8989 (login vcuser / vcpass1), its certificate in the trust
# store /usr/local/vcsim/truststore.jks. Run as root; running it again is harmless.
set -e
cd "$(dirname "$0")"
missing=""
for p in sudo cron golang-go golang-github-vmware-govmomi-dev; do
	dpkg -s $p >/dev/null 2>&1 || missing="$missing $p"
done
if [ -n "$missing" ]; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi

mkdir -p /usr/local/avamar/etc /usr/local/avamar/var /home/admin
cp mcs/usersettings.cfg mcs/repl_cron.cfg /usr/local/avamar/etc/
id dpn >/dev/null 2>&1 || useradd -m dpn
crontab -u dpn mcs/dpn.crontab

V=/usr/local/vcsim
mkdir -p $V
(cd vcsim && GOPATH=/usr/share/gocode GO111MODULE=off GOCACHE=/tmp/vcsim-gocache go build -o $V/vcsim .)
if ! pgrep -f "$V/vcsim " >/dev/null; then
	rm -f $V/vcsim.pem $V/truststore.jks
	nohup $V/vcsim -port 8989 -username vcuser -password vcpass1 -cert $V/vcsim.pem >$V/vcsim.log 2>&1 &
	for i in $(seq 50); do [ -s $V/vcsim.pem ] && break; sleep 0.2; done
	keytool -importcert -noprompt -alias vcsim -file $V/vcsim.pem -keystore $V/truststore.jks \
		-storetype JKS -storepass changeit >/dev/null 2>&1
fi
cat $V/vcsim.log
