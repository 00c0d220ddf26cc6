/*
 * Exit status constants for the CLI; zero is success and every other value is a distinct failure
 * kind.
 */
package com.meldatix.cli.utils;

public interface ExitCodes {

    int SUCCESS = 0;
    int IO_ERROR = 1;
    int UNABLE_TO_LOGIN = 126;
    int INVALID_PARAMETERS = 128;
    int UNKNOWN_FAILURE = -1;
    int NO_CONNECTION = -2;
    int MISSING_REQUIRED_QUERY_SAVE_FAILED = -3;
    int ALL_QUERIES_FAILED_FOR_SOME_DB = -4;
    int SAVE_FAILED = -5;

}
