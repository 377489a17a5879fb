#! /bin/sh
# Stand-in for the RCS/USA-Advisor program: turns its input into atoms with the mkatoms beside it.
exec "$(dirname "$0")/mkatoms"
