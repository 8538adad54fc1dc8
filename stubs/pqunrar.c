/*
 * Host replacement for libpqunrar, the native RAR library that Rar.java binds, which is not part of
 * this project. It hands the RAR work (RAR 4 and RAR 5) to libarchive and answers as Launcher
 * reads it:
 *   list(archive)        "OK\n" then "size<TAB>name\n" per file; on an error a first line and the
 *                        error's text; null when the file can't be read at all.
 *   extract(archive, to) writes each file under `to` at its path in the archive; null on success,
 *                        else the error's text.
 *   current()            the path of the entry being written, "" before any.
 *   cancel()             stops the running extraction once its current file is written.
 */
#include <archive.h>
#include <archive_entry.h>
#include <jni.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char current[PATH_MAX];
static volatile int cancelled;

static struct archive *open_rar(const char *path) {
    struct archive *archive = archive_read_new();
    archive_read_support_format_rar(archive);
    archive_read_support_format_rar5(archive);
    archive_read_open_filename(archive, path, 65536);
    return archive;
}

/* The entry's name as UTF-8, which is what Java can take. */
static const char *name_of(struct archive_entry *entry) {
    const char *name = archive_entry_pathname_utf8(entry);
    return name ? name : "";
}

static void set_current(const char *name) {
    pthread_mutex_lock(&lock);
    snprintf(current, sizeof current, "%s", name);
    pthread_mutex_unlock(&lock);
}

static const char *error_of(struct archive *archive) {
    const char *error = archive_error_string(archive);
    return error ? error : "error desconocido";
}

JNIEXPORT jstring JNICALL Java_com_fennovo_port_Rar_list(JNIEnv *env, jclass type, jstring path) {
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    if (access(file, R_OK) != 0) {
        (*env)->ReleaseStringUTFChars(env, path, file);
        return NULL;
    }
    struct archive *archive = open_rar(file);
    (*env)->ReleaseStringUTFChars(env, path, file);
    char *text = NULL;
    size_t size = 0;
    FILE *out = open_memstream(&text, &size);
    fputs("OK\n", out);
    struct archive_entry *entry;
    int result;
    while ((result = archive_read_next_header(archive, &entry)) >= ARCHIVE_WARN && result != ARCHIVE_EOF) {
        if (archive_entry_filetype(entry) == AE_IFREG)
            fprintf(out, "%lld\t%s\n", (long long) archive_entry_size(entry), name_of(entry));
    }
    if (result != ARCHIVE_EOF) {
        rewind(out);
        fprintf(out, "ERROR\n%s", error_of(archive));
    }
    fputc(0, out);
    fclose(out);
    archive_read_free(archive);
    jstring answer = (*env)->NewStringUTF(env, text);
    free(text);
    return answer;
}

JNIEXPORT jstring JNICALL Java_com_fennovo_port_Rar_extract(JNIEnv *env, jclass type, jstring path, jstring to) {
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    const char *destination = (*env)->GetStringUTFChars(env, to, NULL);
    struct archive *archive = open_rar(file);
    struct archive *disk = archive_write_disk_new();
    archive_write_disk_set_options(disk, ARCHIVE_EXTRACT_TIME | ARCHIVE_EXTRACT_SECURE_NODOTDOT
            | ARCHIVE_EXTRACT_SECURE_SYMLINKS);
    char error[1024] = "";
    char target[PATH_MAX];
    struct archive_entry *entry;
    int result;
    while (!cancelled) {
        result = archive_read_next_header(archive, &entry);
        if (result == ARCHIVE_EOF) break;
        if (result < ARCHIVE_WARN) {
            snprintf(error, sizeof error, "%s", error_of(archive));
            break;
        }
        set_current(name_of(entry));
        snprintf(target, sizeof target, "%s/%s", destination, archive_entry_pathname(entry));
        archive_entry_set_pathname(entry, target);
        if (archive_write_header(disk, entry) < ARCHIVE_WARN) {
            snprintf(error, sizeof error, "%s", error_of(disk));
            break;
        }
        const void *block;
        size_t size;
        la_int64_t offset;
        while ((result = archive_read_data_block(archive, &block, &size, &offset)) == ARCHIVE_OK) {
            if (archive_write_data_block(disk, block, size, offset) < ARCHIVE_WARN) {
                result = ARCHIVE_FATAL;
                snprintf(error, sizeof error, "%s", error_of(disk));
                break;
            }
        }
        if (result != ARCHIVE_EOF && !error[0]) snprintf(error, sizeof error, "%s", error_of(archive));
        if (archive_write_finish_entry(disk) < ARCHIVE_WARN && !error[0])
            snprintf(error, sizeof error, "%s", error_of(disk));
        if (error[0]) break;
    }
    if (cancelled && !error[0]) snprintf(error, sizeof error, "Extracción cancelada");
    cancelled = 0;
    archive_write_free(disk);
    archive_read_free(archive);
    (*env)->ReleaseStringUTFChars(env, path, file);
    (*env)->ReleaseStringUTFChars(env, to, destination);
    return error[0] ? (*env)->NewStringUTF(env, error) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_fennovo_port_Rar_current(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    jstring name = (*env)->NewStringUTF(env, current);
    pthread_mutex_unlock(&lock);
    return name;
}

JNIEXPORT void JNICALL Java_com_fennovo_port_Rar_cancel(JNIEnv *env, jclass type) {
    cancelled = 1;
}
