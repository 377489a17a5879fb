#! /bin/sh
# Stand-in for the MKAtoms program: prints each word of its input as an atom, one a line.
tr -s ' \t' '\n\n' | sed '/^$/d; s/$/./'
