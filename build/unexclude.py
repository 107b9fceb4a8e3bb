#!/usr/bin/env python3
"""Takes files off (or, with --add, puts them on) the pom's build.excluded list."""
import re, sys
args = sys.argv[1:]
add = args and args[0] == "--add"
names = [a.replace("src/main/java/", "") for a in args if a != "--add"]
p = "pom.xml"; s = open(p).read()
m = re.search(r"<build.excluded>(.*?)</build.excluded>", s, re.S)
items = set(m.group(1).split())
items = items | set(names) if add else items - set(names)
body = "".join("      " + e + "\n" for e in sorted(items))
s = s[:m.start()] + "<build.excluded>\n" + body + "    </build.excluded>" + s[m.end():]
open(p, "w").write(s)
