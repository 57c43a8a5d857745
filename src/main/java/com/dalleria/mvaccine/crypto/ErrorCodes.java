/*
 * Collects integer status codes in an interface so that implementing classes can use them without
 * qualification. Zero means success. Every failure code is negative and is grouped by its
 * hundreds: -100s for lifecycle and state, -200s for cipher, padding and length failures, -300s
 * for bad arguments, -400s for certificate, hash, signature and handshake checks, and -500s for
 * I/O, storage, configuration and format. ERROR_UNKNOWN at -1 is outside these groups.
 */
package com.dalleria.mvaccine.crypto;

public interface ErrorCodes {

    int SUCCESS = 0;
    /**
     * An alias, so code comparing against either name matches the same value, 0.
     */
    int OK_STATUS = SUCCESS;

    int ERROR_UNKNOWN          = -1;
    int ERROR_GENERIC          = -199;
    int ERROR_NOT_INITIALIZED  = -100;
    int ERROR_ALREADY_INIT     = -101;
    int ERROR_NOT_READY        = -102;
    int ERROR_BUSY             = -103;
    int ERROR_CONTEXT          = -104;
    int ERROR_STATE            = -105;
    int ERROR_UNSUPPORTED      = -110;

    int ERROR_BASE             = -200;
    int ERROR_ENCRYPT_FAILED   = -201;
    int ERROR_ENCODING         = -202;
    int ERROR_DECRYPT_FAILED   = -203;
    int ERROR_MAC              = -204;
    int ERROR_RESERVED         = -205;
    int ERROR_SEQUENCE         = -206;
    int ERROR_PADDING          = -207;
    int ERROR_CHECKSUM         = -208;
    int ERROR_LENGTH           = -209;
    int ERROR_CERT_INVALID     = -210;

    int ERROR_INVALID_ARGUMENT = -300;
    int ERROR_NULL_INPUT       = -301;

    int ERROR_CERT_MISSING     = -401;
    int ERROR_HASH             = -402;
    int ERROR_SIGNATURE        = -403;
    int ERROR_HANDSHAKE        = -404;
    int ERROR_VERIFY           = -405;

    int ERROR_IO               = -501;
    int ERROR_STORAGE          = -502;
    int ERROR_KEY_LOAD         = -503;
    int ERROR_CONFIG           = -504;
    int ERROR_MEMORY           = -505;
    int ERROR_FORMAT           = -506;
    int ERROR_TIMEOUT          = -507;
}
