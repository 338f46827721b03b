/*
 * STAND-IN for the native MicroMap library (libMicroMapJNI-<os.arch>.so), which can't be had.
 *
 * It is not that library and reads no real EBMD file. It implements only the natives the
 * project's Java code calls and OsaLog's, and reads only its own plain text map format,
 * rejecting every other file:
 *
 *   MICROMAP-STUB 1                                         header, first line
 *   P <objId> <typeCode> <name|-> <lon> <lat>                point
 *   L <objId> <typeCode> <name|-> <lon>,<lat> <lon>,<lat> …  line (>= 2 points)
 *   A <objId> <typeCode> <name|-> <lon>,<lat> <lon>,<lat> …  area ring (>= 3 points, closed implicitly)
 *
 * Blank lines are skipped; any other line makes the whole file rejected (databaseLoadMap < 0,
 * nothing added). Feature id = (map index << 32) | objId, maps numbered from 0 in load order per
 * database until databaseUnloadAllMaps. GeoMapDirect.handleRequests selects the records listed
 * in the block's object_ids, or else those matching a request (type, touching one of its boxes,
 * not both sides below its minimum size), and adds the ones not yet in the loader's collection
 * through JNI up-calls. Filters, searches, routers, paths, trackers and guides are empty handles;
 * the rest of the MicroMap API (search, routing, tracking, guidance) is absent. OsaLog is a second
 * log of its own, written like the MicroMap log as "[<level>] <name>: <message>".
 *
 * Handles: every handle is checked against the list of live objects under one mutex before use,
 * so 0, freed and foreign handles are never dereferenced. The mutex is never held during an
 * up-call; a database freed while a handleRequests call uses it is destroyed when that call ends.
 * Each handle created and freed is written to the log (level 70) as "new <kind> <handle>" and
 * "free <kind> <handle>".
 *
 * Build: gcc -shared -fPIC -O2 -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        -o libMicroMapJNI-<os.arch>.so micromap.c
 */
#define _POSIX_C_SOURCE 200809L

#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define LOG_ERROR 10
#define LOG_INFO 40
#define LOG_TRACE 70

enum { K_DATABASE = 1, K_POINT, K_FILTER, K_SEARCH, K_ROUTER, K_PATH, K_TRACKER, K_GUIDE };
static const char *kind_names[] = { "", "database", "point", "filter", "search", "router", "path", "tracker", "guide" };

/* header of every native object; the live list links them */
typedef struct obj {
	int kind;
	struct obj *next;
} obj;

typedef struct {
	obj o;
	double lon, lat;
} point_t;

typedef struct {
	char kind; /* 'P', 'L' or 'A' */
	unsigned long objid;
	char *type;
	char *name; /* NULL = none */
	int n;
	double *xy; /* n pairs lon, lat */
	double minx, miny, maxx, maxy;
} rec_t;

typedef struct {
	int refs; /* the database holds one, each running handleRequests one more */
	int index;
	int n;
	rec_t *recs;
} map_t;

typedef struct {
	obj o;
	int nmaps, cap;
	map_t **maps;
	int users; /* running handleRequests calls */
	int freed; /* databaseFree came while users > 0 */
} db_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static obj *live = NULL;
static FILE *log_file = NULL;
static int log_level = 0;

/* ---------------------------------------------------------------- log (lock held) -- */

static void log_locked(int level, const char *tag, const char *fmt, ...) __attribute__((format(printf, 3, 4)));

static void log_locked(int level, const char *tag, const char *fmt, ...)
{
	va_list ap;
	if (log_file == NULL || level > log_level)
		return;
	fprintf(log_file, "[%d] %s: ", level, tag);
	va_start(ap, fmt);
	vfprintf(log_file, fmt, ap);
	va_end(ap);
	fputc('\n', log_file);
	fflush(log_file);
}

/* ------------------------------------------------------- handle registry (lock held) -- */

static jlong reg_add(obj *o, int kind)
{
	jlong h = (jlong)(intptr_t)o;
	o->kind = kind;
	o->next = live;
	live = o;
	log_locked(LOG_TRACE, "stub", "new %s %lld", kind_names[kind], (long long)h);
	return h;
}

static obj *reg_find(jlong h, int kind)
{
	obj *o;
	if (h == 0)
		return NULL;
	for (o = live; o != NULL; o = o->next)
		if ((jlong)(intptr_t)o == h)
			return o->kind == kind ? o : NULL;
	return NULL;
}

static obj *reg_remove(jlong h, int kind)
{
	obj **pp;
	if (h == 0)
		return NULL;
	for (pp = &live; *pp != NULL; pp = &(*pp)->next) {
		obj *o = *pp;
		if ((jlong)(intptr_t)o == h) {
			if (o->kind != kind)
				return NULL;
			*pp = o->next;
			log_locked(LOG_TRACE, "stub", "free %s %lld", kind_names[kind], (long long)h);
			return o;
		}
	}
	return NULL;
}

static jlong new_handle(int kind, size_t size)
{
	obj *o = calloc(1, size);
	jlong h;
	if (o == NULL)
		return 0;
	pthread_mutex_lock(&lock);
	h = reg_add(o, kind);
	pthread_mutex_unlock(&lock);
	return h;
}

static void free_handle(jlong h, int kind)
{
	obj *o;
	pthread_mutex_lock(&lock);
	o = reg_remove(h, kind);
	pthread_mutex_unlock(&lock);
	free(o);
}

/* a handle built on live handles of the given kinds (0 = unused) */
static jlong new_dependent(int kind, size_t size, jlong a, int ka, jlong b, int kb, jlong c, int kc)
{
	obj *o = calloc(1, size);
	jlong h = 0;
	if (o == NULL)
		return 0;
	pthread_mutex_lock(&lock);
	if (reg_find(a, ka) != NULL && (kb == 0 || reg_find(b, kb) != NULL) && (kc == 0 || reg_find(c, kc) != NULL))
		h = reg_add(o, kind);
	pthread_mutex_unlock(&lock);
	if (h == 0)
		free(o);
	return h;
}

/* ------------------------------------------------------------------------- maps -- */

static void map_free(map_t *m)
{
	int i;
	for (i = 0; i < m->n; i++) {
		free(m->recs[i].type);
		free(m->recs[i].name);
		free(m->recs[i].xy);
	}
	free(m->recs);
	free(m);
}

/* lock held */
static void map_release(map_t *m)
{
	if (--m->refs == 0)
		map_free(m);
}

/* lock held */
static void db_destroy(db_t *db)
{
	int i;
	for (i = 0; i < db->nmaps; i++)
		map_release(db->maps[i]);
	free(db->maps);
	free(db);
}

static int parse_double(const char *s, double *v)
{
	char *end;
	if (*s == '\0')
		return 0;
	*v = strtod(s, &end);
	return *end == '\0' && isfinite(*v);
}

/* one record line; 0 on a malformed line */
static int parse_record(char *line, rec_t *r)
{
	char *save = NULL, *tok[4], *t, *end;
	int i, cap = 0;
	unsigned long long id;
	for (i = 0; i < 4; i++) {
		tok[i] = strtok_r(i == 0 ? line : NULL, " \t", &save);
		if (tok[i] == NULL)
			return 0;
	}
	if (strlen(tok[0]) != 1 || strchr("PLA", tok[0][0]) == NULL)
		return 0;
	r->kind = tok[0][0];
	if (tok[1][0] < '0' || tok[1][0] > '9')
		return 0;
	id = strtoull(tok[1], &end, 10);
	if (*end != '\0' || id > 0xFFFFFFFFULL)
		return 0;
	r->objid = (unsigned long)id;
	r->type = strdup(tok[2]);
	r->name = strcmp(tok[3], "-") == 0 ? NULL : strdup(tok[3]);
	if (r->type == NULL || (r->name == NULL && strcmp(tok[3], "-") != 0))
		return 0;
	r->n = 0;
	if (r->kind == 'P') {
		char *lon = strtok_r(NULL, " \t", &save), *lat = strtok_r(NULL, " \t", &save);
		if (lon == NULL || lat == NULL || strtok_r(NULL, " \t", &save) != NULL)
			return 0;
		if ((r->xy = malloc(2 * sizeof(double))) == NULL)
			return 0;
		if (!parse_double(lon, &r->xy[0]) || !parse_double(lat, &r->xy[1]))
			return 0;
		r->n = 1;
	}
	else {
		while ((t = strtok_r(NULL, " \t", &save)) != NULL) {
			char *comma = strchr(t, ',');
			if (comma == NULL)
				return 0;
			*comma = '\0';
			if (r->n == cap) {
				double *nxy = realloc(r->xy, (cap = cap ? 2 * cap : 8) * 2 * sizeof(double));
				if (nxy == NULL)
					return 0;
				r->xy = nxy;
			}
			if (!parse_double(t, &r->xy[2 * r->n]) || !parse_double(comma + 1, &r->xy[2 * r->n + 1]))
				return 0;
			r->n++;
		}
		if (r->n < (r->kind == 'L' ? 2 : 3))
			return 0;
	}
	r->minx = r->maxx = r->xy[0];
	r->miny = r->maxy = r->xy[1];
	for (i = 1; i < r->n; i++) {
		if (r->xy[2 * i] < r->minx) r->minx = r->xy[2 * i];
		if (r->xy[2 * i] > r->maxx) r->maxx = r->xy[2 * i];
		if (r->xy[2 * i + 1] < r->miny) r->miny = r->xy[2 * i + 1];
		if (r->xy[2 * i + 1] > r->maxy) r->maxy = r->xy[2 * i + 1];
	}
	return 1;
}

static int blank(const char *s)
{
	for (; *s; s++)
		if (*s != ' ' && *s != '\t')
			return 0;
	return 1;
}

/* reads a whole file; NULL and *error set if it is unreadable, headerless or malformed */
static map_t *map_read(const char *path, const char **error, long *line_no)
{
	FILE *f = fopen(path, "r");
	char *line = NULL;
	size_t size = 0;
	ssize_t len;
	int cap = 0;
	map_t *m;
	*line_no = 0;
	if (f == NULL) {
		*error = "cannot open";
		return NULL;
	}
	m = calloc(1, sizeof(map_t));
	*error = m == NULL ? "out of memory" : NULL;
	while (*error == NULL && (len = getline(&line, &size, f)) >= 0) {
		while (len > 0 && (line[len - 1] == '\n' || line[len - 1] == '\r'))
			line[--len] = '\0';
		if (++*line_no == 1) {
			if (strcmp(line, "MICROMAP-STUB 1") != 0)
				*error = "no MICROMAP-STUB 1 header";
			continue;
		}
		if (blank(line))
			continue;
		if (m->n == cap) {
			rec_t *nrecs = realloc(m->recs, (cap = cap ? 2 * cap : 64) * sizeof(rec_t));
			if (nrecs == NULL) {
				*error = "out of memory";
				break;
			}
			m->recs = nrecs;
		}
		memset(&m->recs[m->n], 0, sizeof(rec_t));
		/* counted first, so a half-parsed record is freed with the map */
		if (!parse_record(line, &m->recs[m->n++]))
			*error = "malformed record";
	}
	if (*error == NULL && *line_no == 0)
		*error = ferror(f) ? "read error" : "no MICROMAP-STUB 1 header";
	free(line);
	fclose(f);
	if (*error != NULL && m != NULL) {
		map_free(m);
		m = NULL;
	}
	return m;
}

/* ----------------------------------------------------------------------- natives -- */

#define MMJNI(name) Java_com_galrodor_jni_MicroMap_MicroMapJNI_##name

/* closes *file and opens path (NULL = none) for appending */
static void open_log(JNIEnv *env, jstring path, jint level, FILE **file, int *file_level)
{
	const char *p = path != NULL ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
	if (path != NULL && p == NULL)
		return;
	pthread_mutex_lock(&lock);
	if (*file != NULL)
		fclose(*file);
	*file = p != NULL ? fopen(p, "a") : NULL;
	*file_level = level;
	pthread_mutex_unlock(&lock);
	if (p != NULL)
		(*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT void JNICALL MMJNI(logOpen)(JNIEnv *env, jclass cls, jstring path, jint level)
{
	open_log(env, path, level, &log_file, &log_level);
}

/* writes "[<level>] <tag>: <msg>" to *file when it is open and level <= *file_level */
static void write_log(JNIEnv *env, FILE **file, int *file_level, jint level, jstring tag, jstring msg)
{
	const char *t = tag != NULL ? (*env)->GetStringUTFChars(env, tag, NULL) : NULL;
	const char *m = msg != NULL ? (*env)->GetStringUTFChars(env, msg, NULL) : NULL;
	if ((tag == NULL || t != NULL) && (msg == NULL || m != NULL)) {
		pthread_mutex_lock(&lock);
		if (*file != NULL && level <= *file_level) {
			fprintf(*file, "[%d] %s: %s\n", level, t != NULL ? t : "", m != NULL ? m : "");
			fflush(*file);
		}
		pthread_mutex_unlock(&lock);
	}
	if (t != NULL)
		(*env)->ReleaseStringUTFChars(env, tag, t);
	if (m != NULL)
		(*env)->ReleaseStringUTFChars(env, msg, m);
}

JNIEXPORT void JNICALL MMJNI(logWrite)(JNIEnv *env, jclass cls, jint level, jstring tag, jstring msg)
{
	write_log(env, &log_file, &log_level, level, tag, msg);
}

JNIEXPORT jlong JNICALL MMJNI(databaseNew)(JNIEnv *env, jclass cls, jlong cache_bytes)
{
	return new_handle(K_DATABASE, sizeof(db_t));
}

JNIEXPORT void JNICALL MMJNI(databaseFree)(JNIEnv *env, jclass cls, jlong h, jobject d)
{
	db_t *db;
	pthread_mutex_lock(&lock);
	db = (db_t *)reg_remove(h, K_DATABASE);
	if (db != NULL) {
		if (db->users > 0)
			db->freed = 1; /* the last handleRequests using it destroys it */
		else
			db_destroy(db);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL MMJNI(databaseLoadMap)(JNIEnv *env, jclass cls, jlong h, jobject d, jstring path, jstring filename)
{
	const char *p, *fn = NULL, *error = NULL;
	char *full;
	long line_no;
	map_t *m;
	db_t *db;
	jint result = -1;
	if (h == 0 || path == NULL)
		return -1;
	if ((p = (*env)->GetStringUTFChars(env, path, NULL)) == NULL)
		return -1;
	if (filename != NULL && (fn = (*env)->GetStringUTFChars(env, filename, NULL)) == NULL) {
		(*env)->ReleaseStringUTFChars(env, path, p);
		return -1;
	}
	full = malloc(strlen(p) + (fn != NULL ? strlen(fn) + 2 : 1));
	if (full != NULL) {
		strcpy(full, p);
		if (fn != NULL)
			strcat(strcat(full, "/"), fn);
	}
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (fn != NULL)
		(*env)->ReleaseStringUTFChars(env, filename, fn);
	if (full == NULL)
		return -1;

	/* read outside the lock */
	m = map_read(full, &error, &line_no);

	pthread_mutex_lock(&lock);
	db = (db_t *)reg_find(h, K_DATABASE);
	if (m != NULL && db != NULL && db->nmaps == db->cap) {
		map_t **nmaps = realloc(db->maps, (db->cap ? 2 * db->cap : 4) * sizeof(map_t *));
		if (nmaps != NULL) {
			db->maps = nmaps;
			db->cap = db->cap ? 2 * db->cap : 4;
		}
	}
	if (m == NULL)
		log_locked(LOG_ERROR, "stub", "rejected %s: %s (line %ld)", full, error, line_no);
	else if (db != NULL && db->nmaps < db->cap) {
		m->refs = 1;
		m->index = db->nmaps;
		db->maps[db->nmaps++] = m;
		result = m->n;
		m = NULL;
		log_locked(LOG_INFO, "stub", "loaded %s: %d records as map %d", full, result, db->nmaps - 1);
	}
	pthread_mutex_unlock(&lock);
	if (m != NULL)
		map_free(m);
	free(full);
	return result;
}

JNIEXPORT void JNICALL MMJNI(databaseUnloadAllMaps)(JNIEnv *env, jclass cls, jlong h, jobject d)
{
	db_t *db;
	int i;
	pthread_mutex_lock(&lock);
	db = (db_t *)reg_find(h, K_DATABASE);
	if (db != NULL) {
		for (i = 0; i < db->nmaps; i++)
			map_release(db->maps[i]);
		db->nmaps = 0;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL MMJNI(databaseGetBoundingBox)(JNIEnv *env, jclass cls, jlong h, jobject d,
		jlong hmin, jobject pmin, jlong hmax, jobject pmax)
{
	db_t *db;
	point_t *a, *b;
	int i, j, found = 0;
	double minx = 0, miny = 0, maxx = 0, maxy = 0;
	pthread_mutex_lock(&lock);
	db = (db_t *)reg_find(h, K_DATABASE);
	a = (point_t *)reg_find(hmin, K_POINT);
	b = (point_t *)reg_find(hmax, K_POINT);
	if (db != NULL && a != NULL && b != NULL) {
		for (i = 0; i < db->nmaps; i++)
			for (j = 0; j < db->maps[i]->n; j++) {
				rec_t *r = &db->maps[i]->recs[j];
				if (!found || r->minx < minx) minx = r->minx;
				if (!found || r->miny < miny) miny = r->miny;
				if (!found || r->maxx > maxx) maxx = r->maxx;
				if (!found || r->maxy > maxy) maxy = r->maxy;
				found = 1;
			}
		if (found) {
			a->lon = minx;
			a->lat = miny;
			b->lon = maxx;
			b->lat = maxy;
		}
	}
	pthread_mutex_unlock(&lock);
	return found ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL MMJNI(pointNew)(JNIEnv *env, jclass cls)
{
	return new_handle(K_POINT, sizeof(point_t));
}

JNIEXPORT void JNICALL MMJNI(pointFree)(JNIEnv *env, jclass cls, jlong h, jobject p)
{
	free_handle(h, K_POINT);
}

static jdouble point_coordinate(jlong h, int latitude)
{
	point_t *p;
	jdouble v = 0;
	pthread_mutex_lock(&lock);
	p = (point_t *)reg_find(h, K_POINT);
	if (p != NULL)
		v = latitude ? p->lat : p->lon;
	pthread_mutex_unlock(&lock);
	return v;
}

JNIEXPORT jdouble JNICALL MMJNI(pointLongitude)(JNIEnv *env, jclass cls, jlong h, jobject p)
{
	return point_coordinate(h, 0);
}

JNIEXPORT jdouble JNICALL MMJNI(pointLatitude)(JNIEnv *env, jclass cls, jlong h, jobject p)
{
	return point_coordinate(h, 1);
}

JNIEXPORT jlong JNICALL MMJNI(filterNew)(JNIEnv *env, jclass cls)
{
	return new_handle(K_FILTER, sizeof(obj));
}

JNIEXPORT void JNICALL MMJNI(filterFree)(JNIEnv *env, jclass cls, jlong h, jobject f)
{
	free_handle(h, K_FILTER);
}

/* search kinds; any distinct values do */
JNIEXPORT jint JNICALL MMJNI(SEARCH_1POINT_1get)(JNIEnv *env, jclass cls) { return 1; }
JNIEXPORT jint JNICALL MMJNI(SEARCH_1POLYLINE_1get)(JNIEnv *env, jclass cls) { return 2; }
JNIEXPORT jint JNICALL MMJNI(SEARCH_1MULTI_1POLYLINE_1get)(JNIEnv *env, jclass cls) { return 3; }
JNIEXPORT jint JNICALL MMJNI(SEARCH_1POLYGON_1get)(JNIEnv *env, jclass cls) { return 4; }
JNIEXPORT jint JNICALL MMJNI(SEARCH_1NAMES_1get)(JNIEnv *env, jclass cls) { return 6; }

JNIEXPORT jlong JNICALL MMJNI(searchNew)(JNIEnv *env, jclass cls, jlong h, jobject d, jlong kind)
{
	return new_dependent(K_SEARCH, sizeof(obj), h, K_DATABASE, 0, 0, 0, 0);
}

JNIEXPORT void JNICALL MMJNI(searchFree)(JNIEnv *env, jclass cls, jlong h, jobject s)
{
	free_handle(h, K_SEARCH);
}

JNIEXPORT jlong JNICALL MMJNI(routerNew)(JNIEnv *env, jclass cls, jlong h, jobject d)
{
	return new_dependent(K_ROUTER, sizeof(obj), h, K_DATABASE, 0, 0, 0, 0);
}

JNIEXPORT void JNICALL MMJNI(routerFree)(JNIEnv *env, jclass cls, jlong h, jobject r)
{
	free_handle(h, K_ROUTER);
}

JNIEXPORT jlong JNICALL MMJNI(pathNew)(JNIEnv *env, jclass cls, jlong h, jobject d)
{
	return new_dependent(K_PATH, sizeof(obj), h, K_DATABASE, 0, 0, 0, 0);
}

JNIEXPORT void JNICALL MMJNI(pathFree)(JNIEnv *env, jclass cls, jlong h, jobject p)
{
	free_handle(h, K_PATH);
}

JNIEXPORT jlong JNICALL MMJNI(trackerNew)(JNIEnv *env, jclass cls, jlong h, jobject d)
{
	return new_dependent(K_TRACKER, sizeof(obj), h, K_DATABASE, 0, 0, 0, 0);
}

JNIEXPORT void JNICALL MMJNI(trackerFree)(JNIEnv *env, jclass cls, jlong h, jobject t)
{
	free_handle(h, K_TRACKER);
}

JNIEXPORT jlong JNICALL MMJNI(guideNew)(JNIEnv *env, jclass cls, jlong router, jobject r,
		jlong tracker, jobject t, jlong path, jobject p, jstring config)
{
	return new_dependent(K_GUIDE, sizeof(obj), router, K_ROUTER, tracker, K_TRACKER, path, K_PATH);
}

JNIEXPORT void JNICALL MMJNI(guideFree)(JNIEnv *env, jclass cls, jlong h, jobject g)
{
	free_handle(h, K_GUIDE);
}

/* ---------------------------------------------------------------- handleRequests -- */

typedef struct {
	char *type;  /* NULL = every type */
	int nbox;    /* -1 = no spatial limit */
	double *box; /* nbox × x, y, dx, dy */
	double minw, minh;
} req_t;

static int selected(const rec_t *r, jlong id, const req_t *reqs, int nreq, const jlong *ids, jsize nids)
{
	int i, k;
	if (ids != NULL) {
		for (i = 0; i < nids; i++)
			if (ids[i] == id)
				return 1;
		return 0;
	}
	for (i = 0; i < nreq; i++) {
		const req_t *q = &reqs[i];
		if (q->type != NULL && strcmp(q->type, r->type) != 0)
			continue;
		/* dropped only when both sides are below the minimum, as the SMD loader and
		   FeatureCollection do: a horizontal road stays */
		if (r->maxx - r->minx < q->minw && r->maxy - r->miny < q->minh)
			continue;
		if (q->nbox < 0)
			return 1;
		for (k = 0; k < q->nbox; k++) {
			const double *b = &q->box[4 * k];
			if (r->maxx >= b[0] && r->maxy >= b[1] && b[0] + b[2] >= r->minx && b[1] + b[3] >= r->miny)
				return 1;
		}
	}
	return 0;
}

/* Java string from UTF-8 (NewStringUTF wants modified UTF-8); bad bytes become U+FFFD */
static jstring new_string(JNIEnv *env, const char *s)
{
	size_t n = strlen(s), i = 0, k = 0;
	jchar *u = malloc((n + 1) * sizeof(jchar));
	jstring result;
	if (u == NULL)
		return NULL;
	while (i < n) {
		unsigned char c = (unsigned char)s[i];
		unsigned long cp;
		int more, j;
		if (c < 0x80) { cp = c; more = 0; }
		else if ((c & 0xE0) == 0xC0) { cp = c & 0x1F; more = 1; }
		else if ((c & 0xF0) == 0xE0) { cp = c & 0x0F; more = 2; }
		else if ((c & 0xF8) == 0xF0) { cp = c & 0x07; more = 3; }
		else { u[k++] = 0xFFFD; i++; continue; }
		for (j = 1; j <= more; j++)
			if (i + j >= n || ((unsigned char)s[i + j] & 0xC0) != 0x80)
				break;
		if (j <= more) {
			u[k++] = 0xFFFD;
			i++;
			continue;
		}
		for (j = 1; j <= more; j++)
			cp = (cp << 6) | ((unsigned char)s[i + j] & 0x3F);
		i += more + 1;
		if (cp >= 0x10000 && cp <= 0x10FFFF) {
			cp -= 0x10000;
			u[k++] = (jchar)(0xD800 + (cp >> 10));
			u[k++] = (jchar)(0xDC00 + (cp & 0x3FF));
		}
		else
			u[k++] = cp > 0x10FFFF ? 0xFFFD : (jchar)cp;
	}
	result = (*env)->NewString(env, u, (jsize)k);
	free(u);
	return result;
}

typedef struct {
	jobject coll, name_key;
	jclass feature_cls, shape_cls, props_cls;
	jmethodID get_feature, add_feature, feature_init, shape_init, props_init, set_property;
	jmethodID new_point, new_line, new_area, add_curve;
	jfieldID f_id, f_type, f_shape, f_properties;
} upcalls_t;

#define EXC() ((*env)->ExceptionCheck(env))

/* adds one record unless its id is present; 0 after a Java exception */
static int add_record(JNIEnv *env, const upcalls_t *u, const rec_t *r, jlong id)
{
	jobject feature, shape, props, s;
	int i, ok = 0;
	if ((*env)->PushLocalFrame(env, 16) < 0)
		return 0;
	feature = (*env)->CallObjectMethod(env, u->coll, u->get_feature, id);
	if (EXC())
		goto pop;
	if (feature != NULL) {
		ok = 1;
		goto pop;
	}
	feature = (*env)->NewObject(env, u->feature_cls, u->feature_init);
	if (feature == NULL)
		goto pop;
	(*env)->SetLongField(env, feature, u->f_id, id);
	if ((s = new_string(env, r->type)) == NULL)
		goto pop;
	(*env)->SetObjectField(env, feature, u->f_type, s);
	if ((shape = (*env)->NewObject(env, u->shape_cls, u->shape_init)) == NULL)
		goto pop;
	for (i = 0; i < r->n; i++) {
		jmethodID m = i > 0 ? u->add_curve : r->kind == 'P' ? u->new_point : r->kind == 'L' ? u->new_line : u->new_area;
		(*env)->CallVoidMethod(env, shape, m, r->xy[2 * i], r->xy[2 * i + 1]);
		if (EXC())
			goto pop;
	}
	(*env)->SetObjectField(env, feature, u->f_shape, shape);
	if ((props = (*env)->NewObject(env, u->props_cls, u->props_init)) == NULL)
		goto pop;
	if (r->name != NULL) {
		if ((s = new_string(env, r->name)) == NULL)
			goto pop;
		(*env)->CallVoidMethod(env, props, u->set_property, u->name_key, s);
		if (EXC())
			goto pop;
	}
	(*env)->SetObjectField(env, feature, u->f_properties, props);
	(*env)->CallVoidMethod(env, u->coll, u->add_feature, feature);
	ok = !EXC();
pop:
	(*env)->PopLocalFrame(env, NULL);
	return ok;
}

/* copies the block's requests; 0 after a Java exception */
static int read_requests(JNIEnv *env, jobject block, req_t **reqs_out, int *nreq_out, jlong **ids_out, jsize *nids_out)
{
	jclass block_cls, req_cls, region_cls, box_cls;
	jfieldID f_requests, f_ids, f_type, f_region, f_minw, f_minh, f_boxes, f_size, f_x, f_y, f_dx, f_dy;
	jobjectArray requests;
	jlongArray ids;
	jsize n, i;
	req_t *reqs;

	if ((block_cls = (*env)->FindClass(env, "com/galrodor/map/geomap/feature/loader/FeatureLoadBlock")) == NULL
			|| (req_cls = (*env)->FindClass(env, "com/galrodor/map/geomap/feature/loader/FeatureLoadRequest")) == NULL
			|| (region_cls = (*env)->FindClass(env, "com/galrodor/map/geomap/geo/BoundingRegion")) == NULL
			|| (box_cls = (*env)->FindClass(env, "com/galrodor/map/geomap/geo/BoundingBox")) == NULL
			|| (f_requests = (*env)->GetFieldID(env, block_cls, "requests", "[Lcom/galrodor/map/geomap/feature/loader/FeatureLoadRequest;")) == NULL
			|| (f_ids = (*env)->GetFieldID(env, block_cls, "object_ids", "[J")) == NULL
			|| (f_type = (*env)->GetFieldID(env, req_cls, "type_pattern", "Ljava/lang/String;")) == NULL
			|| (f_region = (*env)->GetFieldID(env, req_cls, "bounding_boxes", "Lcom/galrodor/map/geomap/geo/BoundingRegion;")) == NULL
			|| (f_minw = (*env)->GetFieldID(env, req_cls, "min_bb_width", "D")) == NULL
			|| (f_minh = (*env)->GetFieldID(env, req_cls, "min_bb_height", "D")) == NULL
			|| (f_boxes = (*env)->GetFieldID(env, region_cls, "bounding_boxes", "[Lcom/galrodor/map/geomap/geo/BoundingBox;")) == NULL
			|| (f_size = (*env)->GetFieldID(env, region_cls, "bounding_boxes_size", "I")) == NULL
			|| (f_x = (*env)->GetFieldID(env, box_cls, "x", "D")) == NULL
			|| (f_y = (*env)->GetFieldID(env, box_cls, "y", "D")) == NULL
			|| (f_dx = (*env)->GetFieldID(env, box_cls, "dx", "D")) == NULL
			|| (f_dy = (*env)->GetFieldID(env, box_cls, "dy", "D")) == NULL)
		return 0;

	ids = (jlongArray)(*env)->GetObjectField(env, block, f_ids);
	if (ids != NULL) {
		*nids_out = (*env)->GetArrayLength(env, ids);
		if ((*ids_out = malloc((*nids_out + 1) * sizeof(jlong))) == NULL)
			return 0;
		(*env)->GetLongArrayRegion(env, ids, 0, *nids_out, *ids_out);
		if (EXC())
			return 0;
	}

	requests = (jobjectArray)(*env)->GetObjectField(env, block, f_requests);
	n = requests != NULL ? (*env)->GetArrayLength(env, requests) : 0;
	if ((reqs = *reqs_out = calloc(n + 1, sizeof(req_t))) == NULL)
		return 0;
	for (i = 0; i < n; i++) {
		jobject request = (*env)->GetObjectArrayElement(env, requests, i), region;
		jstring type;
		req_t *q;
		if (EXC())
			return 0;
		if (request == NULL)
			continue;
		q = &reqs[(*nreq_out)++];
		q->nbox = -1;
		q->minw = (*env)->GetDoubleField(env, request, f_minw);
		q->minh = (*env)->GetDoubleField(env, request, f_minh);
		type = (jstring)(*env)->GetObjectField(env, request, f_type);
		if (type != NULL) {
			const char *t = (*env)->GetStringUTFChars(env, type, NULL);
			if (t == NULL)
				return 0;
			q->type = strdup(t);
			(*env)->ReleaseStringUTFChars(env, type, t);
			if (q->type == NULL)
				return 0;
			(*env)->DeleteLocalRef(env, type);
		}
		region = (*env)->GetObjectField(env, request, f_region);
		if (region != NULL) {
			jobjectArray boxes = (jobjectArray)(*env)->GetObjectField(env, region, f_boxes);
			jint size = (*env)->GetIntField(env, region, f_size), k;
			if (boxes == NULL || size < 0)
				size = 0;
			else if (size > (*env)->GetArrayLength(env, boxes))
				size = (*env)->GetArrayLength(env, boxes);
			q->nbox = 0;
			if ((q->box = malloc((size + 1) * 4 * sizeof(double))) == NULL)
				return 0;
			for (k = 0; k < size; k++) {
				jobject box = (*env)->GetObjectArrayElement(env, boxes, k);
				double *b = &q->box[4 * q->nbox];
				if (EXC())
					return 0;
				if (box == NULL)
					continue;
				b[0] = (*env)->GetDoubleField(env, box, f_x);
				b[1] = (*env)->GetDoubleField(env, box, f_y);
				b[2] = (*env)->GetDoubleField(env, box, f_dx);
				b[3] = (*env)->GetDoubleField(env, box, f_dy);
				q->nbox++;
				(*env)->DeleteLocalRef(env, box);
			}
			if (boxes != NULL)
				(*env)->DeleteLocalRef(env, boxes);
			(*env)->DeleteLocalRef(env, region);
		}
		(*env)->DeleteLocalRef(env, request);
	}
	return 1;
}

static int find_upcalls(JNIEnv *env, jobject loader, upcalls_t *u)
{
	jclass coll_cls;
	jmethodID get_coll;
	if ((get_coll = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, loader), "getFeatureCollection",
			"()Lcom/galrodor/map/geomap/feature/FeatureCollection;")) == NULL)
		return 0;
	u->coll = (*env)->CallObjectMethod(env, loader, get_coll);
	if (EXC() || u->coll == NULL)
		return 0;
	return (coll_cls = (*env)->FindClass(env, "com/galrodor/map/geomap/feature/FeatureCollection")) != NULL
		&& (u->get_feature = (*env)->GetMethodID(env, coll_cls, "getFeature", "(J)Lcom/galrodor/map/geomap/feature/Feature;")) != NULL
		&& (u->add_feature = (*env)->GetMethodID(env, coll_cls, "addFeature", "(Lcom/galrodor/map/geomap/feature/Feature;)V")) != NULL
		&& (u->feature_cls = (*env)->FindClass(env, "com/galrodor/map/geomap/feature/Feature")) != NULL
		&& (u->feature_init = (*env)->GetMethodID(env, u->feature_cls, "<init>", "()V")) != NULL
		&& (u->f_id = (*env)->GetFieldID(env, u->feature_cls, "id", "J")) != NULL
		&& (u->f_type = (*env)->GetFieldID(env, u->feature_cls, "type", "Ljava/lang/String;")) != NULL
		&& (u->f_shape = (*env)->GetFieldID(env, u->feature_cls, "shape", "Lcom/galrodor/map/geomap/geo/shape/Shape;")) != NULL
		&& (u->f_properties = (*env)->GetFieldID(env, u->feature_cls, "properties", "Lcom/galrodor/map/geomap/feature/props/PropertySet;")) != NULL
		&& (u->shape_cls = (*env)->FindClass(env, "com/galrodor/map/geomap/geo/shape/DoubleGeometryShape")) != NULL
		&& (u->shape_init = (*env)->GetMethodID(env, u->shape_cls, "<init>", "()V")) != NULL
		&& (u->new_point = (*env)->GetMethodID(env, u->shape_cls, "newPoint", "(DD)V")) != NULL
		&& (u->new_line = (*env)->GetMethodID(env, u->shape_cls, "newLine", "(DD)V")) != NULL
		&& (u->new_area = (*env)->GetMethodID(env, u->shape_cls, "newArea", "(DD)V")) != NULL
		&& (u->add_curve = (*env)->GetMethodID(env, u->shape_cls, "addLinearCurve", "(DD)V")) != NULL
		&& (u->props_cls = (*env)->FindClass(env, "com/galrodor/map/geomap/feature/props/ArrayPropertySet")) != NULL
		&& (u->props_init = (*env)->GetMethodID(env, u->props_cls, "<init>", "()V")) != NULL
		&& (u->set_property = (*env)->GetMethodID(env, u->props_cls, "setProperty", "(Ljava/lang/String;Ljava/lang/Object;)V")) != NULL
		&& (u->name_key = (*env)->NewStringUTF(env, "name")) != NULL;
}

JNIEXPORT void JNICALL Java_com_galrodor_jni_MicroMap_GeoMapDirect_handleRequests(JNIEnv *env, jclass cls,
		jobject loader, jlong h, jobject block)
{
	req_t *reqs = NULL;
	int nreq = 0, nmaps = 0, i, j, count = 0;
	jlong *ids = NULL;
	jsize nids = 0;
	map_t **maps = NULL;
	db_t *db = NULL;
	upcalls_t u;
	jclass loader_cls;
	jmethodID is_abort, loading_step;

	if (h == 0 || loader == NULL || block == NULL || (*env)->EnsureLocalCapacity(env, 64) < 0)
		return;
	if (!read_requests(env, block, &reqs, &nreq, &ids, &nids))
		goto done;

	/* take the maps out under the lock; they stay valid until released below */
	pthread_mutex_lock(&lock);
	db = (db_t *)reg_find(h, K_DATABASE);
	if (db != NULL && (maps = malloc((db->nmaps + 1) * sizeof(map_t *))) != NULL) {
		db->users++;
		for (nmaps = 0; nmaps < db->nmaps; nmaps++) {
			maps[nmaps] = db->maps[nmaps];
			maps[nmaps]->refs++;
		}
	}
	else
		db = NULL;
	pthread_mutex_unlock(&lock);
	if (db == NULL)
		goto done;

	/* up-calls, with no lock held */
	if ((loader_cls = (*env)->GetObjectClass(env, loader)) == NULL
			|| (is_abort = (*env)->GetMethodID(env, loader_cls, "isAbortRequest", "()Z")) == NULL
			|| (loading_step = (*env)->GetMethodID(env, loader_cls, "fireLoadingStep", "()V")) == NULL
			|| !find_upcalls(env, loader, &u))
		goto done;
	for (i = 0; i < nmaps; i++)
		for (j = 0; j < maps[i]->n; j++) {
			const rec_t *r = &maps[i]->recs[j];
			jlong id = ((jlong)maps[i]->index << 32) | (jlong)r->objid;
			if (!selected(r, id, reqs, nreq, ids, ids != NULL ? nids : 0))
				continue;
			if (++count % 16 == 0) {
				jboolean abort = (*env)->CallBooleanMethod(env, loader, is_abort);
				if (EXC())
					goto done;
				if (abort)
					goto step;
			}
			if (!add_record(env, &u, r, id))
				goto done;
		}
step:
	(*env)->CallVoidMethod(env, loader, loading_step);

done:
	if (db != NULL) {
		pthread_mutex_lock(&lock);
		for (i = 0; i < nmaps; i++)
			map_release(maps[i]);
		if (--db->users == 0 && db->freed)
			db_destroy(db);
		pthread_mutex_unlock(&lock);
	}
	free(maps);
	for (i = 0; i < nreq; i++) {
		free(reqs[i].type);
		free(reqs[i].box);
	}
	free(reqs);
	free(ids);
}

/* ------------------------------------------------------------------------ OsaLog -- */

#define OSAJNI(name) Java_com_galrodor_jni_OsaLog_OsaLogJNI_##name

static FILE *osa_file = NULL;
static int osa_level = 0;

/* levels; any values ordered NO < FATAL < … < ALL do, these follow the MicroMap log's */
JNIEXPORT jint JNICALL OSAJNI(LEVEL_1NO_1get)(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL OSAJNI(LEVEL_1FATAL_1get)(JNIEnv *env, jclass cls) { return 5; }
JNIEXPORT jint JNICALL OSAJNI(LEVEL_1ERROR_1get)(JNIEnv *env, jclass cls) { return 10; }
JNIEXPORT jint JNICALL OSAJNI(LEVEL_1WARNING_1get)(JNIEnv *env, jclass cls) { return 30; }
JNIEXPORT jint JNICALL OSAJNI(LEVEL_1INFO_1get)(JNIEnv *env, jclass cls) { return 40; }
JNIEXPORT jint JNICALL OSAJNI(LEVEL_1PROFILING_1get)(JNIEnv *env, jclass cls) { return 50; }
JNIEXPORT jint JNICALL OSAJNI(LEVEL_1DEBUG_1get)(JNIEnv *env, jclass cls) { return 60; }
JNIEXPORT jint JNICALL OSAJNI(LEVEL_1TRACE_1get)(JNIEnv *env, jclass cls) { return 70; }
JNIEXPORT jint JNICALL OSAJNI(LEVEL_1ALL_1get)(JNIEnv *env, jclass cls) { return 100; }

JNIEXPORT void JNICALL OSAJNI(open)(JNIEnv *env, jclass cls, jstring path, jint level)
{
	open_log(env, path, level, &osa_file, &osa_level);
}

JNIEXPORT void JNICALL OSAJNI(close)(JNIEnv *env, jclass cls)
{
	open_log(env, NULL, 0, &osa_file, &osa_level);
}

JNIEXPORT void JNICALL OSAJNI(log)(JNIEnv *env, jclass cls, jint level, jstring name, jstring msg)
{
	/* NO (0) and below write nothing */
	if (level > 0)
		write_log(env, &osa_file, &osa_level, level, name, msg);
}
