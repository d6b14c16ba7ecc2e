FNR == NR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; typ[k] = $1; next }
{ k = $2 " " $3
  if (!(k in val)) { missing++; next }
  if (seen[k]++) next
  if (!($2 in types)) { types[$2] = 1; order[++ntypes] = $2 }
  body[$2] = body[$2] "    public static final " typ[k] " " $3 " = " val[k] ";\n" }
END { print "package " pkg ";\n\npublic final class R {\n  private R() {}"
  for (i = 1; i <= ntypes; i++) printf "  public static final class %s {\n    private %s() {}\n%s  }\n", order[i], order[i], body[order[i]]
  print "}"
  if (missing) printf "lib-r.awk: %s: %d symbols of its R.txt are not in the app's R.txt (skipped)\n", pkg, missing > "/dev/stderr" }
