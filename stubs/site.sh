#! /bin/bash
# Stand-in for the download site: packs the stand-in packages below into target/site, laid out
# like the site's URLs, and into target/site/DW for -local; with "serve", serves target/site
# on 127.0.0.1 port 80.
set -e
cd "$(dirname "$0")/.."
site=target/site
mkdir -p $site/mkatoms/Source $site/DW
tar -C stubs -czf $site/RCS-latest.tar.gz RCS
tar -C stubs -czf $site/mkatoms/Source/mkatoms-latest.tgz mkatoms-1.0
cp $site/RCS-latest.tar.gz $site/mkatoms/Source/mkatoms-latest.tgz $site/DW/
if [ "$1" = serve ]
then
    exec /usr/bin/python3 -m http.server 80 --bind 127.0.0.1 --directory $site
fi
