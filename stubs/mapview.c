/*
 * Stand-in for the vendor's native guide-road library, whose source doesn't exist here: the JNI
 * functions that MapGuidRoadHelper, MapGuidRoadGroupHelper and MapGuidRoadGroup declare, doing
 * the real work (roads, relations between floors, the group's file, shortest routes).
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define F(c, m) JNICALL Java_com_zalmevex_mapview_cobject_##c##_##m
#define D(v) ((double *)(v)->d)
#define NS(g) ((g)->s.n / (int)sizeof(Set))
#define SET(g, r) ((Set *)(g)->s.d + (r))
#define NP(s) ((s)->p.n / 16)
#define NL(s) ((s)->l.n / 24)
#define NPART(g) ((g)->parts.n / (int)sizeof(Part))
#define RAD (M_PI / 180)

typedef struct { char *d; int n, cap; } Vec; /* n counts bytes */
typedef struct { Vec k, p, l; } Set; /* key (GBK, NUL-ended), vertices lon/lat, links from/to/metres */
typedef struct { int r, a; Vec v; } Part; /* road set, relation link that ends it or -1, vertices */
typedef struct { int a, b, rel; double w; } Edge;
/* rp: relation points road set/lon/lat; rl: relation links from/to/metres; act: one action each */
typedef struct {
	Vec k; char *dir; Vec s, rp, rl, act;
	Vec st, parts, e; double *dist; int *prev, *via, *off, ss;
} Group;

static void **tab;
static int ntab;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

/* Handles are indices from 1 into tab, never reused; take clears the entry for freeing. */
static jint hnew(void *p) {
	pthread_mutex_lock(&mu);
	if (ntab % 1024 == 0)
		tab = realloc(tab, (ntab + 1024) * sizeof *tab);
	tab[ntab++] = p;
	jint h = ntab;
	pthread_mutex_unlock(&mu);
	return h;
}

static void *hget(jint h, int take) {
	pthread_mutex_lock(&mu);
	void *p = h > 0 && h <= ntab ? tab[h - 1] : NULL;
	if (take && p)
		tab[h - 1] = NULL;
	pthread_mutex_unlock(&mu);
	return p;
}

static void put(Vec *v, const void *p, int n) {
	if (v->n + n > v->cap)
		v->d = realloc(v->d, v->cap = 2 * (v->n + n));
	memcpy(v->d + v->n, p, n);
	v->n += n;
}

static void put3(Vec *v, double a, double b, double c) {
	double x[3] = { a, b, c };
	put(v, x, sizeof x);
}

static Vec copy(Vec *v) {
	Vec c = { 0 };
	if (v)
		put(&c, v->d, v->n);
	return c;
}

static jint vnew(void) {
	return hnew(calloc(1, sizeof(Vec)));
}

static void vfree(jint h) {
	Vec *v = hget(h, 1);
	if (v)
		free(v->d);
	free(v);
}

static Vec gbk(JNIEnv *e, jstring s) {
	Vec v = { 0 };
	jmethodID m = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, s), "getBytes", "(Ljava/lang/String;)[B");
	jbyteArray b = (*e)->CallObjectMethod(e, s, m, (*e)->NewStringUTF(e, "GBK"));
	if (b) {
		jbyte *p = (*e)->GetByteArrayElements(e, b, NULL);
		put(&v, p, (*e)->GetArrayLength(e, b));
		(*e)->ReleaseByteArrayElements(e, b, p, JNI_ABORT);
	}
	put(&v, "", 1);
	return v;
}

static jbyteArray bytes(JNIEnv *e, const char *p) {
	jsize n = strlen(p);
	jbyteArray b = (*e)->NewByteArray(e, n);
	(*e)->SetByteArrayRegion(e, b, 0, n, (const jbyte *)p);
	return b;
}

static jintArray ints(JNIEnv *e, Vec *v) {
	jsize n = v->n / sizeof(jint);
	jintArray a = (*e)->NewIntArray(e, n);
	(*e)->SetIntArrayRegion(e, a, 0, n, (jint *)v->d);
	return a;
}

static int find(JNIEnv *e, Group *g, jstring k) {
	Vec v = gbk(e, k);
	int r = NS(g) - 1;
	while (r >= 0 && strcmp(SET(g, r)->k.d, v.d))
		r--;
	free(v.d);
	return r;
}

static double metres(const double *a, const double *b) {
	double x = (b[0] - a[0]) * cos((a[1] + b[1]) / 2 * RAD), y = b[1] - a[1];
	return 6371000 * RAD * sqrt(x * x + y * y);
}

/* Metres from p to link k of s, in a plane around p; *t is the projection's place (0 at from, 1 at to). */
static double linkd(Set *s, int k, const double *p, double *t) {
	double *l = D(&s->l) + 3 * k, *a = D(&s->p) + 2 * (int)l[0], *b = D(&s->p) + 2 * (int)l[1];
	double c = cos(p[1] * RAD), ax = (a[0] - p[0]) * c, ay = a[1] - p[1];
	double dx = (b[0] - a[0]) * c, dy = b[1] - a[1], q = dx * dx + dy * dy;
	*t = q > 0 ? fmin(1, fmax(0, -(ax * dx + ay * dy) / q)) : 0;
	ax += *t * dx;
	ay += *t * dy;
	return 6371000 * RAD * sqrt(ax * ax + ay * ay);
}

/* The least distance from p to a link of s, with room for rounding, so both ways of a road count. */
static double nearest(Set *s, const double *p) {
	double m = INFINITY, t;
	for (int k = 0; k < NL(s); k++)
		m = fmin(m, linkd(s, k, p, &t));
	return m + 1e-9;
}

/* Relation points are tied to the nearest vertex of their road set when a route's graph is built. */
static int tie(Group *g, double *q) {
	Set *s = SET(g, (int)q[0]);
	int best = -1;
	double m = INFINITY;
	for (int v = 0; v < NP(s); v++) {
		double d = metres(q + 1, D(&s->p) + 2 * v);
		if (d < m)
			m = d, best = g->off[(int)q[0]] + v;
	}
	return best;
}

static int graph(Group *g) {
	int n = 0;
	g->off = malloc((NS(g) + 1) * sizeof(int));
	for (int r = 0; r < NS(g); r++) {
		Set *s = SET(g, r);
		g->off[r] = n;
		for (double *l = D(&s->l); l < D(&s->l) + 3 * NL(s); l += 3) {
			Edge x = { n + (int)l[0], n + (int)l[1], -1, l[2] };
			put(&g->e, &x, sizeof x);
		}
		n += NP(s);
	}
	g->off[NS(g)] = n;
	for (int k = 0; k < g->rl.n / 24; k++) {
		double *l = D(&g->rl) + 3 * k;
		Edge x = { tie(g, D(&g->rp) + 3 * (int)l[0]), tie(g, D(&g->rp) + 3 * (int)l[1]), k, l[2] };
		if (x.a >= 0 && x.b >= 0)
			put(&g->e, &x, sizeof x);
	}
	return n;
}

static void freeparts(Group *g) {
	for (int i = 0; i < NPART(g); i++)
		free(((Part *)g->parts.d)[i].v.d);
	g->parts.n = 0;
}

/* Frees the last route's table and result. */
static void reset(Group *g) {
	freeparts(g);
	free(g->parts.d), free(g->st.d), free(g->e.d);
	free(g->dist), free(g->prev), free(g->via), free(g->off);
	memset(&g->st, 0, sizeof *g - offsetof(Group, st));
}

/* Frees the road sets and relations too. */
static void clear(Group *g) {
	reset(g);
	for (int r = 0; r < NS(g); r++)
		free(SET(g, r)->k.d), free(SET(g, r)->p.d), free(SET(g, r)->l.d);
	free(g->s.d), free(g->rp.d), free(g->rl.d), free(g->act.d);
	memset(&g->s, 0, offsetof(Group, st) - offsetof(Group, s));
}

/* Writes (w) or reads one buffer: its byte count, then its bytes. */
static int io(FILE *f, Vec *v, int w) {
	if (w)
		return fwrite(&v->n, sizeof v->n, 1, f) == 1 && fwrite(v->d, 1, v->n, f) == (size_t)v->n;
	if (fread(&v->n, sizeof v->n, 1, f) != 1 || v->n < 0)
		return 0;
	v->cap = v->n;
	return (v->d = malloc(v->n + 1)) && fread(v->d, 1, v->n, f) == (size_t)v->n;
}

/* The group's file: key, road-set count, each set's key, vertices and links, then the relations. */
static int store(FILE *f, Group *g, int w) {
	int n = NS(g), ok = io(f, &g->k, w)
			&& (w ? fwrite(&n, sizeof n, 1, f) : fread(&n, sizeof n, 1, f)) == 1;
	for (int r = 0; ok && r < n; r++) {
		Set x = { 0 }, *s = w ? SET(g, r) : &x;
		ok = io(f, &s->k, w) && io(f, &s->p, w) && io(f, &s->l, w);
		if (!w)
			put(&g->s, &x, sizeof x);
	}
	return ok && io(f, &g->rp, w) && io(f, &g->rl, w) && io(f, &g->act, w);
}

static FILE *gopen(Group *g, const char *mode) {
	char *p = malloc(strlen(g->dir) + g->k.n + 2);
	sprintf(p, "%s/%s", g->dir, g->k.d);
	FILE *f = fopen(p, mode);
	free(p);
	return f;
}

JNIEXPORT jint F(MapGuidRoadHelper, newPoints)(JNIEnv *e, jobject o) {
	return vnew();
}

JNIEXPORT jint F(MapGuidRoadHelper, newToInfos)(JNIEnv *e, jobject o) {
	return vnew();
}

JNIEXPORT void F(MapGuidRoadHelper, deleteAll)(JNIEnv *e, jobject o, jint p, jint l) {
	vfree(p), vfree(l);
}

JNIEXPORT jboolean F(MapGuidRoadHelper, addRoad)(JNIEnv *e, jobject o, jint ph, jint lh,
		jdoubleArray a, jboolean both) {
	Vec *p = hget(ph, 0), *l = hget(lh, 0);
	jsize n = (*e)->GetArrayLength(e, a) / 2;
	if (!p || !l || n < 2)
		return 0;
	double *q = (*e)->GetDoubleArrayElements(e, a, NULL);
	for (int i = 0, last = -1; i < n; i++) {
		int v = 0;
		while (v < p->n / 16 && (D(p)[2 * v] != q[2 * i] || D(p)[2 * v + 1] != q[2 * i + 1]))
			v++;
		if (v == p->n / 16)
			put(p, q + 2 * i, 16);
		if (last >= 0) {
			double w = metres(D(p) + 2 * last, D(p) + 2 * v);
			put3(l, last, v, w);
			if (both)
				put3(l, v, last, w);
		}
		last = v;
	}
	(*e)->ReleaseDoubleArrayElements(e, a, q, JNI_ABORT);
	return 1;
}

JNIEXPORT jint F(MapGuidRoadGroupHelper, newPoints)(JNIEnv *e, jobject o) {
	return vnew();
}

JNIEXPORT jint F(MapGuidRoadGroupHelper, newToInfos)(JNIEnv *e, jobject o) {
	return vnew();
}

JNIEXPORT jint F(MapGuidRoadGroupHelper, newActions)(JNIEnv *e, jobject o) {
	return vnew();
}

JNIEXPORT void F(MapGuidRoadGroupHelper, deleteAll)(JNIEnv *e, jobject o, jint p, jint l, jint a) {
	vfree(p), vfree(l), vfree(a);
}

JNIEXPORT jboolean F(MapGuidRoadGroupHelper, addRelationPoints)(JNIEnv *e, jobject o, jint gh,
		jint ph, jint lh, jint ah, jstring sk, jstring ek, jdoubleArray sll, jdoubleArray ell,
		jfloat length, jbyteArray action) {
	Group *g = hget(gh, 0);
	Vec *p = hget(ph, 0), *l = hget(lh, 0), *ac = hget(ah, 0);
	if (!g || !p || !l || !ac)
		return 0;
	int si = find(e, g, sk), ei = find(e, g, ek), n = p->n / 24;
	double s[2], t[2];
	if (si < 0 || ei < 0)
		return 0;
	(*e)->GetDoubleArrayRegion(e, sll, 0, 2, s);
	(*e)->GetDoubleArrayRegion(e, ell, 0, 2, t);
	put3(p, si, s[0], s[1]);
	put3(p, ei, t[0], t[1]);
	put3(l, n, n + 1, length);
	jbyte *b = (*e)->GetByteArrayElements(e, action, NULL);
	put(ac, b, strnlen((char *)b, (*e)->GetArrayLength(e, action)));
	put(ac, "", 1);
	(*e)->ReleaseByteArrayElements(e, action, b, JNI_ABORT);
	return 1;
}

JNIEXPORT jint F(MapGuidRoadGroup, newMapGuidRoadGroup)(JNIEnv *e, jobject o, jstring k, jstring dir) {
	Group *g = calloc(1, sizeof *g);
	const char *d = (*e)->GetStringUTFChars(e, dir, NULL);
	g->k = gbk(e, k);
	g->dir = strdup(d);
	(*e)->ReleaseStringUTFChars(e, dir, d);
	return hnew(g);
}

JNIEXPORT void F(MapGuidRoadGroup, deleteGuidRoadGroup)(JNIEnv *e, jobject o, jint h) {
	Group *g = hget(h, 1);
	if (g)
		clear(g), free(g->k.d), free(g->dir);
	free(g);
}

JNIEXPORT jboolean F(MapGuidRoadGroup, readFromFile)(JNIEnv *e, jobject o, jint h) {
	Group *g = hget(h, 0), t = { 0 };
	FILE *f = g ? gopen(g, "rb") : NULL;
	if (!f)
		return 0;
	int ok = store(f, &t, 0);
	fclose(f);
	if (ok) {
		clear(g), free(g->k.d);
		t.dir = g->dir;
		*g = t;
	} else
		clear(&t), free(t.k.d);
	return ok;
}

JNIEXPORT jboolean F(MapGuidRoadGroup, saveToFile)(JNIEnv *e, jobject o, jint h) {
	Group *g = hget(h, 0);
	FILE *f = g ? gopen(g, "wb") : NULL;
	if (!f)
		return 0;
	int ok = store(f, g, 1);
	return !fclose(f) && ok;
}

JNIEXPORT jint F(MapGuidRoadGroup, getGuidRoadIndex)(JNIEnv *e, jobject o, jint h, jstring k) {
	Group *g = hget(h, 0);
	return g ? find(e, g, k) : -1;
}

JNIEXPORT jbyteArray F(MapGuidRoadGroup, getDataKeysByMapGuidRoadIndex)(JNIEnv *e, jobject o,
		jint h, jint r) {
	Group *g = hget(h, 0);
	return g && r >= 0 && r < NS(g) ? bytes(e, SET(g, r)->k.d) : NULL;
}

JNIEXPORT void F(MapGuidRoadGroup, newMapGuidRoad)(JNIEnv *e, jobject o, jint h, jstring k,
		jint ph, jint lh) {
	Group *g = hget(h, 0);
	if (!g)
		return;
	Set s = { gbk(e, k), copy(hget(ph, 0)), copy(hget(lh, 0)) };
	reset(g); /* the last route's table no longer fits the group */
	put(&g->s, &s, sizeof s);
}

JNIEXPORT void F(MapGuidRoadGroup, init)(JNIEnv *e, jobject o, jint h, jint ph, jint lh, jint ah) {
	Group *g = hget(h, 0);
	if (!g)
		return;
	reset(g); /* the last route's table no longer fits the group */
	free(g->rp.d), free(g->rl.d), free(g->act.d);
	g->rp = copy(hget(ph, 0));
	g->rl = copy(hget(lh, 0));
	g->act = copy(hget(ah, 0));
}

/* Dijkstra from the projection of lonlat on the nearest link(s) a->b of the start set, going on to b. */
JNIEXPORT jboolean F(MapGuidRoadGroup, calculateResultTabelWithStartPoint)(JNIEnv *e, jobject o,
		jint h, jint si, jdoubleArray lonlat) {
	Group *g = hget(h, 0);
	double p[2], t;
	if (!g || si < 0 || si >= NS(g) || !NL(SET(g, si)))
		return 0;
	(*e)->GetDoubleArrayRegion(e, lonlat, 0, 2, p);
	reset(g);
	int n = graph(g);
	char *done = calloc(n, 1);
	g->dist = malloc(n * sizeof(double));
	g->prev = malloc(n * sizeof(int));
	g->via = malloc(n * sizeof(int));
	for (int i = 0; i < n; i++)
		g->dist[i] = INFINITY, g->prev[i] = g->via[i] = -1;
	Set *s = SET(g, si);
	double m = nearest(s, p);
	g->ss = si;
	for (int k = 0; k < NL(s); k++) {
		if (linkd(s, k, p, &t) > m)
			continue;
		double *l = D(&s->l) + 3 * k, st[2] = { k, t };
		int b = g->off[si] + (int)l[1];
		g->dist[b] = fmin(g->dist[b], (1 - t) * l[2]);
		put(&g->st, st, sizeof st);
	}
	for (;;) {
		int u = -1;
		for (int i = 0; i < n; i++)
			if (!done[i] && g->dist[i] < INFINITY && (u < 0 || g->dist[i] < g->dist[u]))
				u = i;
		if (u < 0)
			break;
		done[u] = 1;
		for (Edge *x = (Edge *)g->e.d; x < (Edge *)(g->e.d + g->e.n); x++)
			if (x->a == u && g->dist[u] + x->w < g->dist[x->b])
				g->dist[x->b] = g->dist[u] + x->w, g->prev[x->b] = u, g->via[x->b] = x->rel;
	}
	free(done);
	return 1;
}

JNIEXPORT jboolean F(MapGuidRoadGroup, inflateResultWithEndPoint)(JNIEnv *e, jobject o, jint h,
		jint ei, jdoubleArray lonlat) {
	Group *g = hget(h, 0);
	double p[2], t, best = INFINITY;
	int from = -1;
	if (!g || !g->dist || ei < 0 || ei >= NS(g))
		return 0;
	(*e)->GetDoubleArrayRegion(e, lonlat, 0, 2, p);
	freeparts(g);
	Set *s = SET(g, ei);
	double m = nearest(s, p);
	for (int k = 0; k < NL(s); k++) {
		if (linkd(s, k, p, &t) > m)
			continue;
		double *l = D(&s->l) + 3 * k, c = g->dist[g->off[ei] + (int)l[0]] + t * l[2];
		if (c < best)
			best = c, from = g->off[ei] + (int)l[0];
		/* start and end on one link, start first: the straight way, with no vertex */
		for (double *q = D(&g->st); ei == g->ss && q < D(&g->st) + g->st.n / 8; q += 2)
			if (q[0] == k && q[1] <= t && (t - q[1]) * l[2] < best)
				best = (t - q[1]) * l[2], from = -1;
	}
	if (best == INFINITY)
		return 0;
	Part part = { ei, -1, { 0 } };
	if (from < 0) {
		put(&g->parts, &part, sizeof part);
		return 1;
	}
	Vec path = { 0 };
	for (int u = from; u >= 0; u = g->prev[u])
		put(&path, &u, sizeof u);
	for (int *u = (int *)(path.d + path.n) - 1; u >= (int *)path.d; u--) {
		int r = 0, v;
		while (g->off[r + 1] <= *u)
			r++;
		if (!g->parts.n || g->via[*u] >= 0) {
			if (g->parts.n)
				((Part *)g->parts.d)[NPART(g) - 1].a = g->via[*u];
			part.r = r;
			put(&g->parts, &part, sizeof part);
		}
		v = *u - g->off[r];
		put(&((Part *)g->parts.d)[NPART(g) - 1].v, &v, sizeof v);
	}
	free(path.d);
	return 1;
}

JNIEXPORT jintArray F(MapGuidRoadGroup, getResultGuidRoadIndices)(JNIEnv *e, jobject o, jint h) {
	Group *g = hget(h, 0);
	Vec v = { 0 };
	if (!g || !g->parts.n)
		return NULL;
	for (int i = 0; i < NPART(g); i++)
		put(&v, &((Part *)g->parts.d)[i].r, sizeof(int));
	jintArray a = ints(e, &v);
	free(v.d);
	return a;
}

static Part *part(Group *g, int i) {
	return g && i >= 0 && i < NPART(g) ? (Part *)g->parts.d + i : NULL;
}

JNIEXPORT jintArray F(MapGuidRoadGroup, getReusltPointIndicesWithResultIndex)(JNIEnv *e,
		jobject o, jint h, jint i) {
	Part *q = part(hget(h, 0), i);
	return q ? ints(e, &q->v) : NULL;
}

JNIEXPORT jbyteArray F(MapGuidRoadGroup, getReusltGuidRoadActionWithResultIndex)(JNIEnv *e,
		jobject o, jint h, jint i) {
	Group *g = hget(h, 0);
	Part *q = part(g, i);
	if (!q || q->a < 0)
		return NULL;
	char *a = g->act.d;
	for (int k = q->a; k > 0; k--)
		a += strlen(a) + 1;
	return bytes(e, a);
}

JNIEXPORT jboolean F(MapGuidRoadGroup, getPointsByIndices)(JNIEnv *e, jobject o, jint h,
		jdoubleArray points, jint offset, jint r, jintArray indices) {
	Group *g = hget(h, 0);
	if (!g || r < 0 || r >= NS(g))
		return 0;
	Set *s = SET(g, r);
	jsize n = (*e)->GetArrayLength(e, indices);
	jint *v = (*e)->GetIntArrayElements(e, indices, NULL);
	jboolean ok = 1;
	for (int k = 0; k < n && ok; k++)
		if ((ok = v[k] >= 0 && v[k] < NP(s)))
			(*e)->SetDoubleArrayRegion(e, points, offset + 2 * k, 2, D(&s->p) + 2 * v[k]);
	(*e)->ReleaseIntArrayElements(e, indices, v, JNI_ABORT);
	return ok;
}
