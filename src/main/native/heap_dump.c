/*
 * libheap_dump.so: the JVMTI agent that HeapAttach loads into the target JVM. Agent_OnAttach walks
 * the heap with FollowReferences and writes /tmp/heap_dump.bin in the format JvmtiHeapParser reads,
 * every int 4 bytes big-endian:
 *
 *   ITEM_FLAG
 *   classCount; per class (tags 1..classCount): nameLen, signature,
 *       then one field block per class of its field index chain: FIELD_FLAG, n, n x (nameLen, name, sigLen, sig)
 *   ITEM_FLAG
 *   threadCount; per thread: nameLen, name, tag of its Thread object, state, frameCount,
 *       frames from the top one down: classSigLen, classSig, methodNameLen, methodName
 *   one record per reference: kind, class tag, tag, referrer tag (0 for a root), size,
 *       STACK_LOCAL adds thread tag and depth, FIELD and STATIC_FIELD add the field index
 *   0 (ends the records), ITEM_FLAG
 *   per class: shallow bytes of its instances (OVERFLOW_FLAG, bytes >> 31, bytes & 0x7fffffff
 *       from 2^31 on), instance count
 *
 * Class objects are tagged 1..classCount, Thread objects the next tags, every other object the next
 * free tag when it is first reached. Each attach takes a fresh JVMTI environment, so a second attach
 * dumps again with fresh tags.
 */
#include <jni.h>
#include <jvmti.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DUMP_FILE "/tmp/heap_dump.bin"
#define ITEM_FLAG ((jint) 0xf0f0ff11)
#define FIELD_FLAG ((jint) 0xf0f0ff10)
#define OVERFLOW_FLAG ((jint) 0xf0f0ff12)
#define END_OF_RECORDS 0

typedef struct {
    FILE *out;
    jint classCount;
    jlong nextTag;
    jlong *classBytes;      /* by class tag */
    jint *classInstances;   /* by class tag */
    unsigned char *seen;    /* by tag: counted in the class totals already */
    jlong seenLength;
} DumpState;

typedef struct {
    jclass *items;
    jint size;
    jint capacity;
} ClassList;

static void put_int(FILE *out, jint value) {
    putc((value >> 24) & 0xff, out);
    putc((value >> 16) & 0xff, out);
    putc((value >> 8) & 0xff, out);
    putc(value & 0xff, out);
}

static void put_string(FILE *out, const char *str) {
    jint len = str == NULL ? 0 : (jint) strlen(str);
    put_int(out, len);
    if (len > 0) {
        fwrite(str, 1, len, out);
    }
}

static int list_contains(JNIEnv *jni, ClassList *list, jclass klass) {
    jint i;
    for (i = 0; i < list->size; i++) {
        if ((*jni)->IsSameObject(jni, list->items[i], klass)) {
            return 1;
        }
    }
    return 0;
}

/* adds a new local reference to klass unless the list holds that class already */
static void list_add(JNIEnv *jni, ClassList *list, jclass klass) {
    if (list_contains(jni, list, klass)) {
        return;
    }
    if (list->size == list->capacity) {
        list->capacity = list->capacity == 0 ? 16 : list->capacity * 2;
        list->items = realloc(list->items, list->capacity * sizeof(jclass));
    }
    list->items[list->size++] = (*jni)->NewLocalRef(jni, klass);
}

static void list_free(JNIEnv *jni, ClassList *list) {
    jint i;
    for (i = 0; i < list->size; i++) {
        (*jni)->DeleteLocalRef(jni, list->items[i]);
    }
    free(list->items);
    list->items = NULL;
    list->size = list->capacity = 0;
}

/*
 * Every interface klass implements, in the order HotSpot numbers their fields: the superclass's
 * interfaces, then each direct interface's own superinterfaces, then the direct interfaces.
 */
static void add_interfaces(jvmtiEnv *jvmti, JNIEnv *jni, jclass klass, ClassList *list) {
    jint count = 0;
    jclass *direct = NULL;
    jint i;
    jclass super = (*jni)->GetSuperclass(jni, klass);
    if (super != NULL) {
        add_interfaces(jvmti, jni, super, list);
        (*jni)->DeleteLocalRef(jni, super);
    }
    if ((*jvmti)->GetImplementedInterfaces(jvmti, klass, &count, &direct) != JVMTI_ERROR_NONE) {
        return;
    }
    for (i = 0; i < count; i++) {
        add_interfaces(jvmti, jni, direct[i], list);
    }
    for (i = 0; i < count; i++) {
        list_add(jni, list, direct[i]);
        (*jni)->DeleteLocalRef(jni, direct[i]);
    }
    (*jvmti)->Deallocate(jvmti, (unsigned char *) direct);
}

static void write_field_block(jvmtiEnv *jvmti, FILE *out, jclass klass) {
    jint count = 0;
    jfieldID *fields = NULL;
    jint i;
    if ((*jvmti)->GetClassFields(jvmti, klass, &count, &fields) != JVMTI_ERROR_NONE) {
        count = 0;
        fields = NULL;
    }
    put_int(out, FIELD_FLAG);
    put_int(out, count);
    for (i = 0; i < count; i++) {
        char *name = NULL;
        char *sig = NULL;
        (*jvmti)->GetFieldName(jvmti, klass, fields[i], &name, &sig, NULL);
        put_string(out, name);
        put_string(out, sig);
        (*jvmti)->Deallocate(jvmti, (unsigned char *) name);
        (*jvmti)->Deallocate(jvmti, (unsigned char *) sig);
    }
    if (fields != NULL) {
        (*jvmti)->Deallocate(jvmti, (unsigned char *) fields);
    }
}

/*
 * JVMTI numbers a class's fields across its interfaces first, then java.lang.Object and each
 * superclass down to the class itself, each in GetClassFields order; one block per class of that
 * chain keeps the parser's running index on the right name.
 */
static void write_class(jvmtiEnv *jvmti, JNIEnv *jni, FILE *out, jclass klass) {
    char *sig = NULL;
    ClassList chain = {NULL, 0, 0};
    jclass current;
    jint i;

    (*jvmti)->GetClassSignature(jvmti, klass, &sig, NULL);
    put_string(out, sig);
    (*jvmti)->Deallocate(jvmti, (unsigned char *) sig);

    add_interfaces(jvmti, jni, klass, &chain);
    for (i = 0; i < chain.size; i++) {
        write_field_block(jvmti, out, chain.items[i]);
    }
    list_free(jni, &chain);

    /* superclasses are gathered from the class up, then written from java.lang.Object down */
    current = (*jni)->NewLocalRef(jni, klass);
    while (current != NULL) {
        jclass super = (*jni)->GetSuperclass(jni, current);
        list_add(jni, &chain, current);
        (*jni)->DeleteLocalRef(jni, current);
        current = super;
    }
    for (i = chain.size - 1; i >= 0; i--) {
        write_field_block(jvmti, out, chain.items[i]);
    }
    list_free(jni, &chain);
}

static void write_thread(jvmtiEnv *jvmti, JNIEnv *jni, FILE *out, jthread thread, jint tag) {
    jvmtiThreadInfo info;
    jint state = 0;
    jint frameCount = 0;
    jvmtiFrameInfo *frames = NULL;
    jint i;

    memset(&info, 0, sizeof(info));
    (*jvmti)->GetThreadInfo(jvmti, thread, &info);
    (*jvmti)->GetThreadState(jvmti, thread, &state);
    put_string(out, info.name);
    put_int(out, tag);
    put_int(out, state);
    (*jvmti)->Deallocate(jvmti, (unsigned char *) info.name);
    (*jni)->DeleteLocalRef(jni, info.thread_group);
    (*jni)->DeleteLocalRef(jni, info.context_class_loader);

    if ((*jvmti)->GetFrameCount(jvmti, thread, &frameCount) != JVMTI_ERROR_NONE || frameCount < 0) {
        frameCount = 0;
    }
    if (frameCount > 0) {
        frames = malloc(frameCount * sizeof(jvmtiFrameInfo));
        if ((*jvmti)->GetStackTrace(jvmti, thread, 0, frameCount, frames, &frameCount) != JVMTI_ERROR_NONE) {
            frameCount = 0;
        }
    }
    put_int(out, frameCount);
    for (i = 0; i < frameCount; i++) {
        jclass declaring = NULL;
        char *classSig = NULL;
        char *methodName = NULL;
        (*jvmti)->GetMethodDeclaringClass(jvmti, frames[i].method, &declaring);
        if (declaring != NULL) {
            (*jvmti)->GetClassSignature(jvmti, declaring, &classSig, NULL);
        }
        (*jvmti)->GetMethodName(jvmti, frames[i].method, &methodName, NULL, NULL);
        (*jni)->DeleteLocalRef(jni, declaring);
        put_string(out, classSig);
        put_string(out, methodName);
        (*jvmti)->Deallocate(jvmti, (unsigned char *) classSig);
        (*jvmti)->Deallocate(jvmti, (unsigned char *) methodName);
    }
    free(frames);
}

/* called for every reference that FollowReferences meets; only plain C work is allowed here */
static jint JNICALL reference_callback(jvmtiHeapReferenceKind kind, const jvmtiHeapReferenceInfo *info,
                                       jlong class_tag, jlong referrer_class_tag, jlong size,
                                       jlong *tag_ptr, jlong *referrer_tag_ptr, jint length, void *user_data) {
    DumpState *state = (DumpState *) user_data;
    FILE *out = state->out;
    jlong tag;

    if (*tag_ptr == 0) {
        *tag_ptr = state->nextTag++;
    }
    tag = *tag_ptr;
    if (tag >= state->seenLength) {
        jlong newLength = state->seenLength * 2;
        while (newLength <= tag) {
            newLength *= 2;
        }
        state->seen = realloc(state->seen, newLength);
        memset(state->seen + state->seenLength, 0, newLength - state->seenLength);
        state->seenLength = newLength;
    }
    if (!state->seen[tag]) {
        state->seen[tag] = 1;
        if (class_tag > 0 && class_tag <= state->classCount) {
            state->classBytes[class_tag] += size;
            state->classInstances[class_tag]++;
        }
    }

    put_int(out, (jint) kind);
    put_int(out, (jint) class_tag);
    put_int(out, (jint) tag);
    put_int(out, referrer_tag_ptr == NULL ? 0 : (jint) *referrer_tag_ptr);
    put_int(out, (jint) size);
    if (kind == JVMTI_HEAP_REFERENCE_STACK_LOCAL) {
        put_int(out, (jint) info->stack_local.thread_tag);
        put_int(out, info->stack_local.depth);
    } else if (kind == JVMTI_HEAP_REFERENCE_FIELD || kind == JVMTI_HEAP_REFERENCE_STATIC_FIELD) {
        put_int(out, info->field.index);
    }
    return JVMTI_VISIT_OBJECTS;
}

static int dump(jvmtiEnv *jvmti, JNIEnv *jni) {
    DumpState state;
    jvmtiHeapCallbacks callbacks;
    jclass *classes = NULL;
    jthread *threads = NULL;
    jint classCount = 0;
    jint threadCount = 0;
    jint i;

    memset(&state, 0, sizeof(state));
    state.out = fopen(DUMP_FILE, "wb");
    if (state.out == NULL) {
        return 1;
    }
    setvbuf(state.out, NULL, _IOFBF, 1 << 20);

    (*jvmti)->GetLoadedClasses(jvmti, &classCount, &classes);
    (*jvmti)->GetAllThreads(jvmti, &threadCount, &threads);
    state.classCount = classCount;
    state.classBytes = calloc(classCount + 1, sizeof(jlong));
    state.classInstances = calloc(classCount + 1, sizeof(jint));
    state.seenLength = 1024;
    while (state.seenLength <= (jlong) classCount + threadCount) {
        state.seenLength *= 2;
    }
    state.seen = calloc(state.seenLength, 1);

    put_int(state.out, ITEM_FLAG);
    put_int(state.out, classCount);
    for (i = 0; i < classCount; i++) {
        (*jvmti)->SetTag(jvmti, classes[i], i + 1);
        write_class(jvmti, jni, state.out, classes[i]);
    }
    put_int(state.out, ITEM_FLAG);

    put_int(state.out, threadCount);
    for (i = 0; i < threadCount; i++) {
        (*jvmti)->SetTag(jvmti, threads[i], classCount + 1 + i);
        write_thread(jvmti, jni, state.out, threads[i], classCount + 1 + i);
    }
    state.nextTag = (jlong) classCount + threadCount + 1;

    memset(&callbacks, 0, sizeof(callbacks));
    callbacks.heap_reference_callback = &reference_callback;
    (*jvmti)->FollowReferences(jvmti, 0, NULL, NULL, &callbacks, &state);
    put_int(state.out, END_OF_RECORDS);
    put_int(state.out, ITEM_FLAG);

    for (i = 1; i <= classCount; i++) {
        jlong bytes = state.classBytes[i];
        if (bytes >= 0x80000000LL) {
            put_int(state.out, OVERFLOW_FLAG);
            put_int(state.out, (jint) (bytes >> 31));
            put_int(state.out, (jint) (bytes & 0x7fffffff));
        } else {
            put_int(state.out, (jint) bytes);
        }
        put_int(state.out, state.classInstances[i]);
    }
    fclose(state.out);

    for (i = 0; i < classCount; i++) {
        (*jni)->DeleteLocalRef(jni, classes[i]);
    }
    for (i = 0; i < threadCount; i++) {
        (*jni)->DeleteLocalRef(jni, threads[i]);
    }
    (*jvmti)->Deallocate(jvmti, (unsigned char *) classes);
    (*jvmti)->Deallocate(jvmti, (unsigned char *) threads);
    free(state.classBytes);
    free(state.classInstances);
    free(state.seen);
    return 0;
}

JNIEXPORT jint JNICALL Agent_OnAttach(JavaVM *vm, char *options, void *reserved) {
    jvmtiEnv *jvmti = NULL;
    JNIEnv *jni = NULL;
    jvmtiCapabilities capabilities;
    int result;

    if ((*vm)->GetEnv(vm, (void **) &jni, JNI_VERSION_1_6) != JNI_OK
        || (*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_1_2) != JNI_OK) {
        return 1;
    }
    memset(&capabilities, 0, sizeof(capabilities));
    capabilities.can_tag_objects = 1;
    if ((*jvmti)->AddCapabilities(jvmti, &capabilities) != JVMTI_ERROR_NONE) {
        (*jvmti)->DisposeEnvironment(jvmti);
        return 1;
    }
    result = dump(jvmti, jni);
    /* dropping the environment drops every tag, so the next attach starts afresh */
    (*jvmti)->DisposeEnvironment(jvmti);
    return result;
}
