/*
 * Stand-in for the APL2 interpreter: the native library apl2java that Apl2interp and Apl2object
 * load. It is not the interpreter. It implements their native methods, and nothing else, on a
 * small APL subset (see README.md): environments with their own workspace, objects, conversions
 * to and from Java, a byte encoding for Apl2cdr, and Execute of statements and functions.
 */
#include <jni.h>
#include <math.h>
#include <setjmp.h>
#include <signal.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* kinds of array, numbered as the CDWRT type codes of Apl2object */
enum { KB = 0, KI = 1, KR = 2, KC = 4, KN = 6, KG = 7 };
enum { SYNTAX, VALUE, RANK, LENGTH, DOMAIN, WSFULL };
static const struct { const char *Name; int Class, Sub; } Errs[] = {
  {"SYNTAX ERROR", 2, 1}, {"VALUE ERROR", 3, 1}, {"RANK ERROR", 5, 2},
  {"LENGTH ERROR", 5, 3}, {"DOMAIN ERROR", 5, 4}, {"WS FULL", 1, 3}};

#define ARROW 0x2190
#define HIGH 0x00AF
#define QUAD 0x2395
#define TIMES 0x00D7
#define DIVIDE 0x00F7
#define RHO 0x2374
#define IOTA 0x2373
#define ENCLOSE 0x2282

/* An array: kind, rank, item count, shape, items (int64, double, jchar, A * or jobject). */
typedef struct A { int k, r; long n, *s; void *d; } A;
#define I64(a) ((int64_t *)(a)->d)
#define DBL(a) ((double *)(a)->d)
#define CHR(a) ((jchar *)(a)->d)
#define SUB(a) ((A **)(a)->d)
#define REF(a) ((jobject *)(a)->d)

/* A name of a workspace: free (0), variable (1), defined function (2) or associated (3). */
typedef struct { jchar *Id; int Len, Cls; A *Val, *Fn; } Name;
typedef struct { int Live; long Cap, Used; Name *Names; int NNames; } Env;
typedef struct { int Env; A *Val; } Obj;
typedef struct { int t, len; const jchar *p; A *v; } Tok;
enum { TNUM, TSTR, TNAME, TFN, TSET, TLP, TRP };

static Env *Envs;
static int NEnvs;
static Obj *Objs;
static int NObjs;
static volatile sig_atomic_t Attention;

/* state of the current native call */
static JNIEnv *J;
static Env *E;
static jmp_buf *Err;
static int ErrNo, Depth, StmtLen;
static const jchar *Stmt;
static void **Tmp;
static long NTmp, CTmp;

static void fail(int e) {
  ErrNo = e;
  longjmp(*Err, 1);
}

/* Temporary memory lives until the native call returns. */
static void *tal(size_t z) {
  if (NTmp == CTmp) Tmp = realloc(Tmp, (CTmp = CTmp * 2 + 64) * sizeof *Tmp);
  if (!(Tmp[NTmp] = calloc(1, z))) fail(WSFULL);
  return Tmp[NTmp++];
}

static void tfree(void) {
  while (NTmp) free(Tmp[--NTmp]);
}

static size_t esz(int k) {
  return k == KC ? sizeof(jchar) : k == KN ? sizeof(A *) : k == KG ? sizeof(jobject) : 8;
}

static A *mk(int k, int r, long n, int keep) {
  if (n < 0 || (E && E->Cap && E->Used + n > E->Cap)) fail(WSFULL);
  size_t z = sizeof(A) + r * sizeof(long) + n * esz(k);
  A *a = keep ? calloc(1, z) : tal(z);
  if (!a) fail(WSFULL);
  a->k = k; a->r = r; a->n = n; a->s = (long *)(a + 1); a->d = a->s + r;
  if (r == 1) a->s[0] = n;
  return a;
}

static A *num(int k, int64_t i, double d) {
  A *a = mk(k, 0, 1, 0);
  if (k == KR) DBL(a)[0] = d; else I64(a)[0] = i;
  return a;
}

static A *chars(const jchar *p, long n) {
  A *a = mk(KC, 1, n, 0);
  memcpy(a->d, p, n * sizeof(jchar));
  return a;
}

static A *chr1(jchar c) {
  A *a = mk(KC, 0, 1, 0);
  CHR(a)[0] = c;
  return a;
}

static A *cp(A *a, int keep) {
  A *b = mk(a->k, a->r, a->n, keep);
  memcpy(b->s, a->s, a->r * sizeof(long));
  memcpy(b->d, a->d, a->n * esz(a->k));
  for (long i = 0; i < a->n; i++) {
    if (a->k == KN) SUB(b)[i] = cp(SUB(a)[i], keep);
    if (a->k == KG) REF(b)[i] = keep ? (*J)->NewGlobalRef(J, REF(a)[i]) : (*J)->NewLocalRef(J, REF(a)[i]);
  }
  return b;
}

static void del(A *a) {
  if (!a) return;
  for (long i = 0; i < a->n; i++) {
    if (a->k == KN) del(SUB(a)[i]);
    if (a->k == KG) (*J)->DeleteGlobalRef(J, REF(a)[i]);
  }
  free(a);
}

/* items that a value holds, counted against the -ws cap */
static long cnt(A *a) {
  long c = a->n;
  if (a->k == KN) for (long i = 0; i < a->n; i++) c += cnt(SUB(a)[i]);
  return c;
}

static A *keep(A *a) {
  long c = cnt(a);
  if (E->Cap && E->Used + c > E->Cap) fail(WSFULL);
  a = cp(a, 1);
  E->Used += c;
  return a;
}

static void drop(Env *e, A *a) {
  if (a) e->Used -= cnt(a);
  del(a);
}

/* One item of an array; an item of a nested array must be a simple scalar. */
typedef struct { int k; int64_t i; double r; jchar c; } It;

static It it(A *a, long i) {
  It v = {a->k, 0, 0, 0};
  if (a->k == KN) {
    A *b = SUB(a)[i];
    if (b->r || b->k == KN) fail(DOMAIN);
    return it(b, 0);
  }
  if (a->k <= KI) v.r = v.i = I64(a)[i];
  else if (a->k == KR) v.r = DBL(a)[i];
  else if (a->k == KC) v.c = CHR(a)[i];
  return v;
}

static int64_t whole(It v, int64_t lo, int64_t hi) {
  if (v.k == KR && v.r == floor(v.r) && v.r >= -9.2e18 && v.r <= 9.2e18) v.i = (int64_t)v.r;
  else if (v.k > KI) fail(DOMAIN);
  if (v.i < lo || v.i > hi) fail(DOMAIN);
  return v.i;
}

static double real(It v) {
  if (v.k > KR) fail(DOMAIN);
  return v.r;
}

static jchar chr(It v) {
  if (v.k != KC) fail(DOMAIN);
  return v.c;
}

/* puts item i of s into slot j of d, whose kind takes it */
static void conv(A *d, long j, A *s, long i) {
  if (d->k == KN && s->k == KN) SUB(d)[j] = SUB(s)[i];
  else if (d->k == KN) {
    A *b = mk(s->k, 0, 1, 0);
    memcpy(b->d, (char *)s->d + i * esz(s->k), esz(s->k));
    SUB(d)[j] = b;
  } else if (d->k == KR && s->k <= KI) DBL(d)[j] = I64(s)[i];
  else memcpy((char *)d->d + j * esz(d->k), (char *)s->d + i * esz(s->k), esz(d->k));
}

static int join(int a, int b) {
  return a == b ? a : a <= KR && b <= KR ? (a > b ? a : b) : KN;
}

/* ---- names ---- */

static Name *look(const jchar *p, int len, int add) {
  for (int i = 0; i < E->NNames; i++)
    if (E->Names[i].Len == len && !memcmp(E->Names[i].Id, p, len * sizeof(jchar))) return &E->Names[i];
  if (!add) return NULL;
  E->Names = realloc(E->Names, (E->NNames + 1) * sizeof(Name));
  Name *n = &E->Names[E->NNames++];
  memset(n, 0, sizeof *n);
  n->Id = malloc(len * sizeof(jchar) + 1);
  memcpy(n->Id, p, len * sizeof(jchar));
  n->Len = len;
  return n;
}

static void erase(Name *n) {
  drop(E, n->Val);
  del(n->Fn);
  n->Val = n->Fn = NULL;
  n->Cls = 0;
}

static void assign(const jchar *p, int len, A *v) {
  v = keep(v);
  Name *n = look(p, len, 1);
  erase(n);
  n->Cls = 1;
  n->Val = v;
}

/* the text of a name held in a character array, without blanks around it */
static int nameof(A *a, const jchar **p) {
  if (a->r > 1) fail(RANK);
  if (a->k != KC && a->n) fail(DOMAIN);
  long b = 0, e = a->n;
  while (b < e && CHR(a)[b] == ' ') b++;
  while (e > b && CHR(a)[e - 1] == ' ') e--;
  *p = CHR(a) + b;
  return (int)(e - b);
}

/* ---- statements ---- */

static int namechar(jchar c, int first) {
  return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_' || c == 0x2206 || c == 0x2359
    || (first ? c == QUAD : (c >= '0' && c <= '9') || c == HIGH);
}

static int lex(const jchar *p, int len, Tok **out) {
  static const jchar prims[] = {'+', '-', TIMES, DIVIDE, '<', '=', '>', RHO, IOTA, ',', ENCLOSE, 0};
  Tok *t = tal((len + 1) * sizeof(Tok));
  int n = 0, i = 0;
  while (i < len) {
    jchar c = p[i];
    if (c == ' ') { i++; continue; }
    Tok *k = &t[n++];
    k->p = p + i;
    int j = i + 1;
    if ((c >= '0' && c <= '9') || c == HIGH || c == '.') {
      while (j < len && ((p[j] >= '0' && p[j] <= '9') || p[j] == '.' || p[j] == 'E' || p[j] == HIGH)) j++;
      char buf[64], *end;
      int m = j - i, isreal = 0;
      if (m > 63) fail(SYNTAX);
      for (int q = 0; q < m; q++) {
        buf[q] = p[i + q] == HIGH ? '-' : (char)p[i + q];
        isreal |= buf[q] == '.' || buf[q] == 'E';
      }
      buf[m] = 0;
      k->t = TNUM;
      k->v = isreal ? num(KR, 0, strtod(buf, &end)) : num(KI, strtoll(buf, &end, 10), 0);
      if (*end) fail(SYNTAX);
    } else if (c == '\'') {
      jchar *s = tal((len + 1) * sizeof(jchar));
      int m = 0;
      for (;; j++) {
        if (j >= len) fail(SYNTAX);
        if (p[j] == '\'' && (j + 1 >= len || p[j + 1] != '\'')) break;
        if (p[j] == '\'') j++;
        s[m++] = p[j];
      }
      j++;
      k->t = TSTR;
      k->v = m == 1 ? chr1(s[0]) : chars(s, m);
    } else if (namechar(c, 1)) {
      while (j < len && namechar(p[j], 0)) j++;
      k->t = TNAME;
    } else if (c == ARROW) k->t = TSET;
    else if (c == '(') k->t = TLP;
    else if (c == ')') k->t = TRP;
    else {
      int q = 0;
      while (prims[q] && prims[q] != c) q++;
      if (!prims[q]) fail(SYNTAX);
      k->t = TFN;
    }
    k->len = j - i;
    i = j;
  }
  *out = t;
  return n;
}

/* 'E', 'F' or 'N' for the system functions of the subset, else 0 */
static int sys(Tok *k) {
  if (k->t != TNAME || k->len != 3 || k->p[0] != QUAD) return 0;
  if (k->p[1] == 'E' && k->p[2] == 'X') return 'E';
  if (k->p[1] == 'F' && k->p[2] == 'X') return 'F';
  if (k->p[1] == 'N' && k->p[2] == 'A') return 'N';
  return 0;
}

/* a line of a function definition, as characters */
static A *line(A *fl, long i) {
  A *l = SUB(fl)[i];
  if (l->r > 1 || (l->k != KC && l->n)) fail(DOMAIN);
  return l;
}

/* the header Z←A F B: h[0] Z, h[1] A, h[2] F, h[3] B, each NULL when absent */
static void header(A *l, Tok **h) {
  Tok *t;
  int n = lex(CHR(l), (int)l->n, &t), i = 0;
  memset(h, 0, 4 * sizeof *h);
  if (n >= 2 && t[1].t == TSET) { h[0] = &t[0]; i = 2; }
  for (int j = 0; j < n; j++) if (t[j].t != TNAME && !(j == 1 && h[0])) fail(DOMAIN);
  if (n - i == 3) { h[1] = &t[i]; i++; }
  if (n - i < 1 || n - i > 2) fail(DOMAIN);
  h[2] = &t[i];
  if (n - i == 2) h[3] = &t[i + 1];
}

static A *expr(Tok *t, int i, int end, int *set);

static A *run(A *text, int *set) {
  if (text->r > 1) fail(RANK);
  if (text->k != KC && text->n) fail(DOMAIN);
  const jchar *old = Stmt;
  int oldlen = StmtLen;
  Tok *t;
  Stmt = CHR(text);
  StmtLen = (int)text->n;
  int n = lex(Stmt, StmtLen, &t);
  A *v = n ? expr(t, 0, n, set) : NULL;
  Stmt = old;
  StmtLen = oldlen;
  return v;
}

typedef struct { const jchar *p; int len, cls; A *val, *fn; } Save;

static void unbind(Save *sv, int ns) {
  while (ns--) {
    Name *n = look(sv[ns].p, sv[ns].len, 1);
    erase(n);
    n->Cls = sv[ns].cls;
    n->Val = sv[ns].val;
    n->Fn = sv[ns].fn;
  }
}

/* runs a defined function: its argument and result names are local to the call */
static A *call(A *def, A *l, A *r) {
  A *fl = cp(def, 0), *res = NULL;
  Tok *h[4];
  Save sv[3];
  int ns = 0;
  header(line(fl, 0), h);
  for (int q = 0; q < 4; q++) {
    if (q == 2 || !h[q]) continue;
    Name *n = look(h[q]->p, h[q]->len, 1);
    Save s = {h[q]->p, h[q]->len, n->Cls, n->Val, n->Fn};
    sv[ns++] = s;
    n->Cls = 0;
    n->Val = n->Fn = NULL;
  }
  jmp_buf here, *outer = Err;
  Err = &here;
  if (setjmp(here)) {
    unbind(sv, ns);
    Err = outer;
    longjmp(*outer, 1);
  }
  if (++Depth > 100) fail(WSFULL);
  if (h[1] && l) assign(h[1]->p, h[1]->len, l);
  if (h[3] && r) assign(h[3]->p, h[3]->len, r);
  for (long i = 1; i < fl->n; i++) run(line(fl, i), NULL);
  if (h[0]) {
    Name *z = look(h[0]->p, h[0]->len, 0);
    if (z && z->Cls == 1) res = cp(z->Val, 0);
  }
  Depth--;
  Err = outer;
  unbind(sv, ns);
  return res;
}

static int isfn(Tok *k) {
  if (k->t == TFN || sys(k)) return 1;
  if (k->t != TNAME) return 0;
  Name *n = look(k->p, k->len, 0);
  Tok *h[4];
  if (!n || n->Cls != 2) return 0;
  header(line(n->Fn, 0), h);
  return h[3] != NULL;
}

static A *value(A *v) {
  if (!v) fail(VALUE);
  return v;
}

/* the value of a name in an expression */
static A *ref(Tok *k) {
  Name *n = look(k->p, k->len, 0);
  if (!n || n->Cls == 0 || n->Cls == 3) fail(VALUE);
  return n->Cls == 1 ? cp(n->Val, 0) : call(n->Fn, NULL, NULL);
}

/* items side by side: simple when all are simple scalars of one kind */
static A *strand(A **v, int m) {
  if (m == 1) return v[0];
  int k = v[0]->k;
  for (int i = 0; i < m; i++) k = v[i]->r || v[i]->k == KN ? KN : join(k, v[i]->k);
  A *z = mk(k, 1, m, 0);
  for (int i = 0; i < m; i++) {
    if (k == KN) SUB(z)[i] = v[i];
    else conv(z, i, v[i], 0);
  }
  return z;
}

/* + - × ÷ < = > with scalar extension */
static A *scalar(jchar f, A *l, A *r) {
  A *sh = l->n == 1 && (r->n != 1 || r->r >= l->r) ? r : r->n == 1 ? l : NULL;
  if (!sh) {
    if (l->r != r->r) fail(RANK);
    for (int d = 0; d < l->r; d++) if (l->s[d] != r->s[d]) fail(LENGTH);
    sh = l;
  }
  int k = f == '<' || f == '=' || f == '>' ? KB : f == DIVIDE || l->k >= KR || r->k >= KR ? KR : KI;
  A *z = mk(k, sh->r, sh->n, 0);
  memcpy(z->s, sh->s, sh->r * sizeof(long));
  for (long i = 0; i < z->n; i++) {
    It a = it(l, l->n == 1 ? 0 : i), b = it(r, r->n == 1 ? 0 : i);
    if (f == '=' && (a.k == KC || b.k == KC)) {
      I64(z)[i] = a.k == b.k && a.c == b.c;
      continue;
    }
    double x = real(a), y = real(b);
    if (f == DIVIDE && y == 0 && x != 0) fail(DOMAIN);
    if (k == KI) I64(z)[i] = f == '+' ? a.i + b.i : f == '-' ? a.i - b.i : a.i * b.i;
    else if (k == KR) DBL(z)[i] = f == '+' ? x + y : f == '-' ? x - y : f == TIMES ? x * y : y == 0 ? 1 : x / y;
    else I64(z)[i] = f == '<' ? x < y : f == '>' ? x > y : a.k <= KI && b.k <= KI ? a.i == b.i : x == y;
  }
  return z;
}

static A *primitive(jchar f, A *l, A *r) {
  A *z;
  if (l && f == RHO) {
    if (l->r > 1) fail(RANK);
    long n = 1, *s = tal(l->n * sizeof(long) + 1);
    for (long i = 0; i < l->n; i++) {
      if ((n *= s[i] = whole(it(l, i), 0, INT32_MAX)) > INT32_MAX) fail(WSFULL);
    }
    A *y = mk(r->k, (int)l->n, n, 0);
    memcpy(y->s, s, l->n * sizeof(long));
    if (n && !r->n && r->k != KC && r->k > KR) fail(DOMAIN);
    for (long i = 0; i < n; i++) {
      if (r->n) conv(y, i, r, i % r->n);
      else if (r->k == KC) CHR(y)[i] = ' ';
    }
    return y;
  }
  if (l && f == ',') {
    if (l->r > 1 || r->r > 1) fail(RANK);
    z = mk(!l->n ? r->k : !r->n ? l->k : join(l->k, r->k), 1, l->n + r->n, 0);
    for (long i = 0; i < l->n; i++) conv(z, i, l, i);
    for (long i = 0; i < r->n; i++) conv(z, l->n + i, r, i);
    return z;
  }
  if (l) {
    if (f == RHO || f == IOTA || f == ',' || f == ENCLOSE) fail(SYNTAX);
    return scalar(f, l, r);
  }
  switch (f) {
  case '-':
    if (r->k > KR) fail(DOMAIN);
    z = cp(r, 0);
    if (z->k == KB) z->k = KI;
    for (long i = 0; i < z->n; i++) {
      if (z->k == KR) DBL(z)[i] = -DBL(z)[i]; else I64(z)[i] = -I64(z)[i];
    }
    return z;
  case RHO:
    z = mk(KI, 1, r->r, 0);
    for (int d = 0; d < r->r; d++) I64(z)[d] = r->s[d];
    return z;
  case IOTA:
    if (r->n != 1) fail(LENGTH);
    z = mk(KI, 1, whole(it(r, 0), 0, INT32_MAX), 0);
    for (long i = 0; i < z->n; i++) I64(z)[i] = i + 1;
    return z;
  case ',':
    z = mk(r->k, 1, r->n, 0);
    for (long i = 0; i < r->n; i++) conv(z, i, r, i);
    return z;
  case ENCLOSE:
    if (!r->r && r->k != KN) return r;
    z = mk(KN, 0, 1, 0);
    SUB(z)[0] = r;
    return z;
  }
  fail(SYNTAX);
  return NULL;
}

/* ⎕EX, ⎕FX and L ⎕NA */
static A *quad(int s, A *l, A *r) {
  const jchar *p;
  int len = s == 'F' ? 0 : nameof(r, &p);
  if (s == 'E') {
    Name *n = look(p, len, 0);
    if (n) erase(n);
    return num(KB, 1, 0);
  }
  if (s == 'F') {
    Tok *h[4];
    if (r->r > 1) fail(RANK);
    if (r->k != KN || !r->n) fail(DOMAIN);
    for (long i = 0; i < r->n; i++) line(r, i);
    header(SUB(r)[0], h);
    A *def = cp(r, 1);
    Name *n = look(h[2]->p, h[2]->len, 1);
    erase(n);
    n->Cls = 2;
    n->Fn = def;
    return chars(h[2]->p, h[2]->len);
  }
  if (l->n != 2) fail(LENGTH);
  A *first = l->k == KN ? SUB(l)[0] : NULL;
  if (first ? first->r > 1 || (first->k != KC && (first->r || first->k > KR)) : l->k > KR) fail(DOMAIN);
  real(it(l, 1));
  Name *n = look(p, len, 1);
  if (n->Cls == 1 || n->Cls == 2) return num(KB, 0, 0);
  n->Cls = 3;
  return num(KB, 1, 0);
}

static A *apply(Tok *f, A *l, A *r) {
  if (f->t == TFN) return primitive(*f->p, l, r);
  int s = sys(f);
  if (s) {
    if ((s == 'N') != (l != NULL)) fail(SYNTAX);
    return quad(s, l, r);
  }
  Name *n = look(f->p, f->len, 0);
  if (!n || n->Cls != 2) fail(n && n->Cls == 1 ? SYNTAX : VALUE);
  return call(n->Fn, l, r);
}

/* operands side by side, one after another from the right */
static A *operands(Tok *t, int i, int end) {
  A **v = tal((end - i + 1) * sizeof *v);
  int m = end - i;
  for (int j = end; j > i;) {
    Tok *k = &t[--j];
    if (k->t == TRP) {
      int d = 1, q = j;
      while (d) { q--; d += (t[q].t == TRP) - (t[q].t == TLP); }
      v[--m] = value(expr(t, q + 1, j, NULL));
      j = q;
    } else v[--m] = k->t == TNAME ? value(ref(k)) : k->v;
  }
  return strand(v + m, end - i - m);
}

/* evaluates tokens i to end, right to left; *set tells that the statement ends in an assignment */
static A *expr(Tok *t, int i, int end, int *set) {
  if (i + 1 < end && t[i].t == TNAME && t[i + 1].t == TSET) {
    if (i + 2 == end) fail(SYNTAX);
    A *v = value(expr(t, i + 2, end, NULL));
    assign(t[i].p, t[i].len, v);
    if (set) *set = 1;
    return v;
  }
  int j = i;
  while (j < end) {
    if (t[j].t == TLP) {
      int d = 1;
      while (d && ++j < end) d += (t[j].t == TLP) - (t[j].t == TRP);
      if (d) fail(SYNTAX);
    } else if (t[j].t != TNUM && t[j].t != TSTR && (t[j].t != TNAME || isfn(&t[j]))) break;
    j++;
  }
  if (j == end) {
    if (j == i) fail(SYNTAX);
    if (j == i + 1 && t[i].t == TNAME) return ref(&t[i]);
    return operands(t, i, j);
  }
  if ((t[j].t != TFN && t[j].t != TNAME) || j + 1 == end) fail(SYNTAX);
  A *r = value(expr(t, j + 1, end, NULL));
  return apply(&t[j], j > i ? operands(t, i, j) : NULL, r);
}

/* ---- JNI ---- */

static void throwerr(void) {
  jclass c = (*J)->FindClass(J, "com/ibm/apl2/Apl2exception");
  jstring name = (*J)->NewStringUTF(J, Errs[ErrNo].Name);
  jobject e = (*J)->NewObject(J, c, (*J)->GetMethodID(J, c, "<init>", "(IILjava/lang/String;)V"),
                              Errs[ErrNo].Class, Errs[ErrNo].Sub, name);
  jobjectArray st = (*J)->NewObjectArray(J, Stmt ? 2 : 1, (*J)->FindClass(J, "java/lang/String"), name);
  if (Stmt) {
    jchar *s = tal((StmtLen + 6) * sizeof(jchar));
    for (int i = 0; i < 6; i++) s[i] = ' ';
    memcpy(s + 6, Stmt, StmtLen * sizeof(jchar));
    (*J)->SetObjectArrayElement(J, st, 1, (*J)->NewString(J, s, StmtLen + 6));
  }
  (*J)->SetObjectField(J, e, (*J)->GetFieldID(J, c, "Stack", "[Ljava/lang/String;"), st);
  (*J)->Throw(J, e);
}

/* Every entry sets the call's state; an APL error comes back here and is thrown to Java. */
#define ENTER(ret) J = j; E = NULL; Stmt = NULL; Depth = 0; jmp_buf top; Err = &top; \
  if (setjmp(top)) { throwerr(); tfree(); return ret; }

static Env *live(jint h) {
  return h > 0 && h <= NEnvs && Envs[h - 1].Live ? &Envs[h - 1] : NULL;
}

/* true for a handle that is freed, of a stopped environment, or never given */
static int gone(jint h) {
  return h < 1 || h > NObjs || !Objs[h - 1].Val || !Envs[Objs[h - 1].Env].Live;
}

static A *obj(jint h) {
  if (gone(h)) fail(VALUE);
  E = &Envs[Objs[h - 1].Env];
  return Objs[h - 1].Val;
}

static jint newobj(A *a) {
  a = keep(a);
  Objs = realloc(Objs, (NObjs + 1) * sizeof(Obj));
  Objs[NObjs].Env = (int)(E - Envs);
  Objs[NObjs].Val = a;
  return ++NObjs;
}

static void onint(int s) {
  Attention = 1;
}

static jint start(JNIEnv *j, jobjectArray args) {
  long cap = 0;
  int n = args ? (*j)->GetArrayLength(j, args) : 0;
  for (int i = 0; i < n; i++) {
    jstring s = (*j)->GetObjectArrayElement(j, args, i);
    const char *c = s ? (*j)->GetStringUTFChars(j, s, NULL) : NULL;
    int ws = c && !strcmp(c, "-ws");
    if (c) (*j)->ReleaseStringUTFChars(j, s, c);
    if (!ws || ++i == n || !(s = (*j)->GetObjectArrayElement(j, args, i))) return 0;
    c = (*j)->GetStringUTFChars(j, s, NULL);
    char *end;
    cap = strtol(c, &end, 10);
    int bad = *end || !*c || cap <= 0;
    (*j)->ReleaseStringUTFChars(j, s, c);
    if (bad) return 0;
  }
  if (!NEnvs) {
    struct sigaction sa;
    memset(&sa, 0, sizeof sa);
    sa.sa_handler = onint;
    sigaction(SIGINT, &sa, NULL);
  }
  Envs = realloc(Envs, (NEnvs + 1) * sizeof(Env));
  memset(&Envs[NEnvs], 0, sizeof(Env));
  Envs[NEnvs].Live = 1;
  Envs[NEnvs].Cap = cap;
  return ++NEnvs;
}

JNIEXPORT jint JNICALL Java_com_ibm_apl2_Apl2interp_Apl2Start___3Ljava_lang_String_2(JNIEnv *j, jobject o, jobjectArray args) {
  return start(j, args);
}

JNIEXPORT jint JNICALL Java_com_ibm_apl2_Apl2interp_Apl2Start__(JNIEnv *j, jobject o) {
  return start(j, NULL);
}

JNIEXPORT void JNICALL Java_com_ibm_apl2_Apl2interp_Apl2Stop(JNIEnv *j, jobject o, jint h) {
  Env *e = live(h);
  J = j;
  if (!e) return;
  for (int i = 0; i < NObjs; i++) {
    if (Objs[i].Env == h - 1) { del(Objs[i].Val); Objs[i].Val = NULL; }
  }
  E = e;
  for (int i = 0; i < e->NNames; i++) { erase(&e->Names[i]); free(e->Names[i].Id); }
  free(e->Names);
  memset(e, 0, sizeof *e);
}

JNIEXPORT jboolean JNICALL Java_com_ibm_apl2_Apl2interp_Apl2IsInterruptPending(JNIEnv *j, jobject o, jint h) {
  jboolean b = Attention != 0;
  Attention = 0;
  return b;
}

/* the array of an Apl2object argument */
static A *arg(jobject o) {
  return obj((*J)->GetIntField(J, o, (*J)->GetFieldID(J, (*J)->GetObjectClass(J, o), "ObjData", "I")));
}

static jobject execute(jobject self, jint h, jobject left, jobject fn, jobject right) {
  A *l = left ? arg(left) : NULL, *f = fn ? arg(fn) : NULL, *r = arg(right), *v = NULL;
  int set = 0;
  if (!(E = live(h))) fail(VALUE);
  if (!f) v = run(r, &set);
  else {
    Tok *t;
    if (f->r > 1) fail(RANK);
    if (f->k != KC && f->n) fail(DOMAIN);
    if (lex(CHR(f), (int)f->n, &t) != 1) fail(SYNTAX);
    if (t->t == TSET && l) {
      const jchar *p;
      int len = nameof(l, &p);
      if (lex(p, len, &t) != 1 || t->t != TNAME) fail(SYNTAX);
      assign(p, len, r);
      set = 1;
    } else if (t->t == TFN || t->t == TNAME) v = apply(t, l, r);
    else fail(SYNTAX);
  }
  if (set || !v) return NULL;
  jclass c = (*J)->FindClass(J, "com/ibm/apl2/Apl2object");
  jint o = newobj(v);
  return (*J)->NewObject(J, c, (*J)->GetMethodID(J, c, "<init>", "(ILcom/ibm/apl2/Apl2interp;)V"), o, self);
}

JNIEXPORT jobject JNICALL Java_com_ibm_apl2_Apl2interp_Apl2Execute__ILcom_ibm_apl2_Apl2object_2Lcom_ibm_apl2_Apl2object_2Lcom_ibm_apl2_Apl2object_2(JNIEnv *j, jobject o, jint h, jobject l, jobject f, jobject r) {
  ENTER(NULL);
  jobject z = execute(o, h, l, f, r);
  tfree();
  return z;
}

JNIEXPORT jobject JNICALL Java_com_ibm_apl2_Apl2interp_Apl2Execute__ILcom_ibm_apl2_Apl2object_2Lcom_ibm_apl2_Apl2object_2(JNIEnv *j, jobject o, jint h, jobject f, jobject r) {
  ENTER(NULL);
  jobject z = execute(o, h, NULL, f, r);
  tfree();
  return z;
}

JNIEXPORT jobject JNICALL Java_com_ibm_apl2_Apl2interp_Apl2Execute__ILcom_ibm_apl2_Apl2object_2(JNIEnv *j, jobject o, jint h, jobject x) {
  ENTER(NULL);
  jobject z = execute(o, h, NULL, NULL, x);
  tfree();
  return z;
}

/* ---- objects ---- */

static A *jstr(jstring s) {
  if (!s) fail(DOMAIN);
  A *a = mk(KC, 1, (*J)->GetStringLength(J, s), 0);
  (*J)->GetStringRegion(J, s, 0, (jsize)a->n, CHR(a));
  return a;
}

#define FROM(T, Get, dst) { T *b = tal(n * sizeof(T) + 1); (*J)->Get(J, o, 0, n, b); \
  for (jsize i = 0; i < n; i++) dst = b[i]; } break;

static A *fromjava(jobject o, const char *cls) {
  if (!strcmp(cls, "java.lang.String")) return jstr(o);
  if (cls[0] != '[' || (cls[2] && strcmp(cls, "[Ljava.lang.String;"))) {
    A *a = mk(KG, 0, 1, 0);
    REF(a)[0] = o;
    return a;
  }
  jsize n = (*J)->GetArrayLength(J, o);
  int k = strchr("ZBSIJ", cls[1]) ? (cls[1] == 'Z' ? KB : KI) : cls[1] == 'C' ? KC : cls[1] == 'L' ? KN : KR;
  A *a = mk(k, 1, n, 0);
  switch (cls[1]) {
  case 'Z': FROM(jboolean, GetBooleanArrayRegion, I64(a)[i])
  case 'B': FROM(jbyte, GetByteArrayRegion, I64(a)[i])
  case 'S': FROM(jshort, GetShortArrayRegion, I64(a)[i])
  case 'I': FROM(jint, GetIntArrayRegion, I64(a)[i])
  case 'J': FROM(jlong, GetLongArrayRegion, I64(a)[i])
  case 'F': FROM(jfloat, GetFloatArrayRegion, DBL(a)[i])
  case 'D': FROM(jdouble, GetDoubleArrayRegion, DBL(a)[i])
  case 'C': FROM(jchar, GetCharArrayRegion, CHR(a)[i])
  default:
    for (jsize i = 0; i < n; i++) SUB(a)[i] = jstr((*J)->GetObjectArrayElement(J, o, i));
  }
  return a;
}

/* ---- the byte encoding of Apl2cdr: kind, rank, shape, then the items ---- */

typedef struct { unsigned char *b; size_t n, at; } Buf;

static void put(Buf *o, const void *p, size_t z) {
  if (o->at + z > o->n) {
    unsigned char *b = tal(o->n = (o->at + z) * 2 + 64);
    memcpy(b, o->b, o->at);
    o->b = b;
  }
  memcpy(o->b + o->at, p, z);
  o->at += z;
}

static void encode(Buf *o, A *a) {
  unsigned char k = (unsigned char)a->k;
  int32_t r = a->r;
  if (a->k == KG) fail(DOMAIN);
  put(o, &k, 1);
  put(o, &r, 4);
  put(o, a->s, a->r * sizeof(long));
  if (a->k != KN) put(o, a->d, a->n * esz(a->k));
  else for (long i = 0; i < a->n; i++) encode(o, SUB(a)[i]);
}

static void get(Buf *o, void *p, size_t z) {
  if (z > o->n - o->at) fail(DOMAIN);
  memcpy(p, o->b + o->at, z);
  o->at += z;
}

static A *decode(Buf *o) {
  unsigned char k;
  int32_t r;
  get(o, &k, 1);
  get(o, &r, 4);
  if ((k != KB && k != KI && k != KR && k != KC && k != KN) || r < 0 || r > 64) fail(DOMAIN);
  long s[64], n = 1;
  get(o, s, r * sizeof(long));
  for (int d = 0; d < r; d++) {
    if (s[d] < 0 || (s[d] && n > (long)(o->n / s[d]))) fail(DOMAIN);
    n *= s[d];
  }
  if (n > (long)(o->n - o->at)) fail(DOMAIN);
  A *a = mk(k, r, n, 0);
  memcpy(a->s, s, r * sizeof(long));
  if (k != KN) get(o, a->d, n * esz(k));
  else for (long i = 0; i < n; i++) SUB(a)[i] = decode(o);
  for (long i = 0; k == KB && i < n; i++) if (I64(a)[i] != 0 && I64(a)[i] != 1) fail(DOMAIN);
  return a;
}

static A *fromcdr(jobject cdr) {
  jbyteArray d = (*J)->GetObjectField(J, cdr, (*J)->GetFieldID(J, (*J)->GetObjectClass(J, cdr), "Data", "[B"));
  if (!d) fail(DOMAIN);
  Buf o = {tal((*J)->GetArrayLength(J, d) + 1), (*J)->GetArrayLength(J, d), 0};
  (*J)->GetByteArrayRegion(J, d, 0, (jsize)o.n, (jbyte *)o.b);
  A *a = decode(&o);
  if (o.at != o.n) fail(DOMAIN);
  return a;
}

#define CREATE(sig, T, make) \
JNIEXPORT jint JNICALL Java_com_ibm_apl2_Apl2object_Apl2Create__Lcom_ibm_apl2_Apl2interp_2I##sig(JNIEnv *j, jclass c, jobject apl, jint h, T v) { \
  ENTER(0); \
  if (!(E = live(h))) return 0; \
  jint o = newobj(make); \
  tfree(); \
  return o; \
}

CREATE(Z, jboolean, num(KB, v != 0, 0))
CREATE(B, jbyte, num(KI, v, 0))
CREATE(C, jchar, chr1(v))
CREATE(D, jdouble, num(KR, 0, v))
CREATE(F, jfloat, num(KR, 0, v))
CREATE(I, jint, num(KI, v, 0))
CREATE(J, jlong, num(KI, v, 0))
CREATE(S, jshort, num(KI, v, 0))
CREATE(Ljava_lang_String_2, jstring, jstr(v))
CREATE(Lcom_ibm_apl2_Apl2cdr_2, jobject, fromcdr(v))

JNIEXPORT jint JNICALL Java_com_ibm_apl2_Apl2object_Apl2Create__Lcom_ibm_apl2_Apl2interp_2ILjava_lang_Object_2Ljava_lang_String_2(JNIEnv *j, jclass c, jobject apl, jint h, jobject v, jstring type) {
  ENTER(0);
  if (!(E = live(h))) return 0;
  const char *t = (*J)->GetStringUTFChars(J, type, NULL);
  char cls[256];
  snprintf(cls, sizeof cls, "%s", t);
  (*J)->ReleaseStringUTFChars(J, type, t);
  jint o = newobj(fromjava(v, cls));
  tfree();
  return o;
}

JNIEXPORT jint JNICALL Java_com_ibm_apl2_Apl2object_Apl2Create__Lcom_ibm_apl2_Apl2interp_2ILjava_lang_Object_2Z(JNIEnv *j, jclass c, jobject apl, jint h, jobject v, jboolean global) {
  ENTER(0);
  if (!(E = live(h))) return 0;
  jint o = newobj(fromjava(v, ""));
  tfree();
  return o;
}

JNIEXPORT jboolean JNICALL Java_com_ibm_apl2_Apl2object_Apl2CheckObjData(JNIEnv *j, jobject self, jint h) {
  return gone(h);
}

JNIEXPORT void JNICALL Java_com_ibm_apl2_Apl2object_Apl2Free(JNIEnv *j, jobject self, jint h) {
  ENTER();
  A *a = obj(h);
  drop(E, a);
  Objs[h - 1].Val = NULL;
}

JNIEXPORT jint JNICALL Java_com_ibm_apl2_Apl2object_Apl2Type(JNIEnv *j, jobject self, jint h) {
  ENTER(0);
  return obj(h)->k;
}

JNIEXPORT jint JNICALL Java_com_ibm_apl2_Apl2object_Apl2Rank(JNIEnv *j, jobject self, jint h) {
  ENTER(0);
  return obj(h)->r;
}

JNIEXPORT jintArray JNICALL Java_com_ibm_apl2_Apl2object_Apl2Shape(JNIEnv *j, jobject self, jint h) {
  ENTER(NULL);
  A *a = obj(h);
  jintArray z = (*J)->NewIntArray(J, a->r);
  for (jsize d = 0; d < a->r; d++) {
    jint x = (jint)a->s[d];
    (*J)->SetIntArrayRegion(J, z, d, 1, &x);
  }
  return z;
}

/* the one item that a scalar accessor takes */
static It one(jint h) {
  A *a = obj(h);
  if (a->n != 1) fail(LENGTH);
  return it(a, 0);
}

#define SCALAR(name, T, conv) \
JNIEXPORT T JNICALL Java_com_ibm_apl2_Apl2object_##name##Apl2Coerce(JNIEnv *j, jobject self, jint h) { \
  ENTER(0); \
  return (T)conv(one(h)); \
}
#define BOOL(v) whole(v, 0, 1)
#define BYTE(v) whole(v, INT8_MIN, INT8_MAX)
#define SHORT(v) whole(v, INT16_MIN, INT16_MAX)
#define INT(v) whole(v, INT32_MIN, INT32_MAX)
#define LONG(v) whole(v, INT64_MIN, INT64_MAX)

SCALAR(boolean, jboolean, BOOL)
SCALAR(byte, jbyte, BYTE)
SCALAR(char, jchar, chr)
SCALAR(double, jdouble, real)
SCALAR(float, jfloat, real)
SCALAR(int, jint, INT)
SCALAR(long, jlong, LONG)
SCALAR(short, jshort, SHORT)

#define ARRAY(name, T, New, Set, conv) \
JNIEXPORT T##Array JNICALL Java_com_ibm_apl2_Apl2object_##name##arrayApl2Coerce(JNIEnv *j, jobject self, jint h) { \
  ENTER(NULL); \
  A *a = obj(h); \
  T *b = tal(a->n * sizeof(T) + 1); \
  for (long i = 0; i < a->n; i++) b[i] = (T)conv(it(a, i)); \
  T##Array z = (*J)->New(J, (jsize)a->n); \
  (*J)->Set(J, z, 0, (jsize)a->n, b); \
  tfree(); \
  return z; \
}

ARRAY(boolean, jboolean, NewBooleanArray, SetBooleanArrayRegion, BOOL)
ARRAY(byte, jbyte, NewByteArray, SetByteArrayRegion, BYTE)
ARRAY(char, jchar, NewCharArray, SetCharArrayRegion, chr)
ARRAY(double, jdouble, NewDoubleArray, SetDoubleArrayRegion, real)
ARRAY(float, jfloat, NewFloatArray, SetFloatArrayRegion, real)
ARRAY(int, jint, NewIntArray, SetIntArrayRegion, INT)
ARRAY(long, jlong, NewLongArray, SetLongArrayRegion, LONG)
ARRAY(short, jshort, NewShortArray, SetShortArrayRegion, SHORT)

/* a Java String of a character scalar or vector */
static jstring tostr(A *a) {
  if (a->r > 1) fail(DOMAIN);
  jchar *b = tal(a->n * sizeof(jchar) + 1);
  for (long i = 0; i < a->n; i++) b[i] = chr(it(a, i));
  return (*J)->NewString(J, b, (jsize)a->n);
}

JNIEXPORT jstring JNICALL Java_com_ibm_apl2_Apl2object_stringApl2Coerce(JNIEnv *j, jobject self, jint h) {
  ENTER(NULL);
  jstring z = tostr(obj(h));
  tfree();
  return z;
}

JNIEXPORT jobjectArray JNICALL Java_com_ibm_apl2_Apl2object_stringarrayApl2Coerce(JNIEnv *j, jobject self, jint h) {
  ENTER(NULL);
  A *a = obj(h);
  if (a->r > 1) fail(DOMAIN);
  jstring *s = tal(a->n * sizeof(jstring) + 1);
  for (long i = 0; i < a->n; i++) {
    if (a->k == KN) s[i] = tostr(SUB(a)[i]);
    else s[i] = tostr(chr1(chr(it(a, i))));
  }
  jobjectArray z = (*J)->NewObjectArray(J, (jsize)a->n, (*J)->FindClass(J, "java/lang/String"), NULL);
  for (long i = 0; i < a->n; i++) (*J)->SetObjectArrayElement(J, z, (jsize)i, s[i]);
  tfree();
  return z;
}

JNIEXPORT jbyteArray JNICALL Java_com_ibm_apl2_Apl2object_cdrApl2Coerce(JNIEnv *j, jobject self, jint h) {
  ENTER(NULL);
  Buf o = {NULL, 0, 0};
  encode(&o, obj(h));
  jbyteArray z = (*J)->NewByteArray(J, (jsize)o.at);
  (*J)->SetByteArrayRegion(J, z, 0, (jsize)o.at, (jbyte *)o.b);
  tfree();
  return z;
}
