/*
 * Defines the exception thrown for file-storage failures and the list of its coded messages. Each
 * message pairs a numeric code with text. The caller picks one and passes it to the constructor,
 * and the parent server exception carries it. Fixed-text messages are shared static instances.
 * Messages that name a path, parameter or operation come from static factory methods that build a
 * fresh instance on each call.
 */
package com.backendless.exceptions;

import com.backendless.commons.exception.BackendlessExceptionMessage;
import com.backendless.commons.exception.BackendlessServerException;

/**
 * Exception for File Service
 */
public class FileServiceException extends BackendlessServerException {

    /**
     * Constructs a new FileServiceException using a Messages value.
     *
     * @param message exception message
     */
    public FileServiceException(Messages message) {
        // Hands the chosen message, code and text together, to the parent server exception; this
        // class adds no state of its own.
        super(message);
    }

    /**
     * Holds the file-service messages; the private constructor means every instance comes from the
     * constants or factory methods below.
     */
    public static class Messages extends BackendlessExceptionMessage {
        /**
         * Constants are created once when the class loads and are shared by every throw that uses
         * them.
         */
        public static final Messages RESOURCE_NOT_FOUND = new Messages(6007, "The specified resource was not found");
        public static final Messages CORRUPTED_HEADER_MULTIPART_REQUEST = new Messages(6010, "Corrupted multipart request. Header Content-Type must be set to value multipart/form-data");
        public static final Messages CANNOT_WRITE_FILE_ERROR = new Messages(6009, "Unable to upload file");
        public static final Messages ABSENT_BODY_MULTIPART_REQUEST = new Messages(6011, "Corrupted multipart request. File content is absent in request body");
        public static final Messages MULTIPLE_BODY_MULTIPART_REQUEST = new Messages(6012, "Corrupted multipart request. Request body contains more than one file");
        public static final Messages MISMATCH_APPID_HEADER_URL = new Messages(6013, "Mismatch between application-id value in request header and URL");
        public static final Messages DIRECTORY_DOWNLOAD_NOT_SUPPORTED = new Messages(6014, "Directory download is not supported");
        public static final Messages SIZE_TO_MUCH = new Messages(6015, "File size must be less or equal 10M");
        public static final Messages LOAD_SIZE_TO_MUCH = new Messages(6016, "Cannot save files created from byte array when the payload exceeds 2,800,000 bytes");
        public static final Messages CORRUPTED_TEXT_REQUEST = new Messages(6017, "Corrupted text/plain request. File contents has wrong request body");
        public static final Messages COPY_FILE_TO_FILE = new Messages(6020, "Unable to copy file to file");
        public static final Messages MOVE_FILE_TO_FILE = new Messages(6021, "Unable to move file to file");
        public static final Messages FAILED_TO_EXECUTE_OPERATION = new Messages(6025, "Failed to execute operation");
        public static final Messages FILE_ALREADY_EXISTS_IN_TARGET_DIRECTORY = new Messages(6023, "File already exists in target directory");
        public static final Messages RESOURCE_NOT_DIRECTORY = new Messages(6029, "Specified resource must be a directory");

        /**
         * Returns a new instance on each call even though its text is fixed, unlike the constants
         * above.
         */
        public static Messages FILE_NOT_FOUND() {
            return new Messages(6000, "File or directory cannot be found.");
        }

        /**
         * Inserts the path into the text with String.format; a path of /docs/a.txt gives code 6002
         * with text ending in file /docs/a.txt, and a null path is printed as the word null.
         */
        public static Messages CANNOT_WRITE_FILE(String fileFullPath) {
            return new Messages(6002, String.format("Unable to write bytes into file %s", fileFullPath));
        }

        public static Messages FILE_ALREADY_EXISTS() {
            return new Messages(6003, "Unable to upload file: file already exists");
        }

        public static Messages CANNOT_DELETE(String fullPath) {
            return new Messages(6004, String.format("Unable to delete file or directory %s ", fullPath));
        }

        public static Messages CANNOT_ENCODE_FILENAME_TO_URL(String fullPath) {
            return new Messages(6005, String.format("Unable to encode filename or path to URL format %s ", fullPath));
        }

        public static Messages PATH_CONTAINS_PROHIBITED_SYMBOLS(String fullPath) {
            return new Messages(6006, String.format("Path contains prohibited symbols: %s ", fullPath));
        }

        /**
         * The path fills the first placeholder and the underlying error text the second, so
         * swapping the arguments swaps them in the message.
         */
        public static Messages UNABLE_TO_PERSIST_FILE(String fullPath, String error) {
            return new Messages(6008, String.format("Unable to save file entry to database: %s. Message: %s", fullPath, error));
        }

        public static Messages FILE_OR_DIRECTORY_ALREADY_EXISTS(String fileFullPath) {
            return new Messages(6018, String.format("Unable to modify file/folder: file/folder already exists: %s", fileFullPath));
        }

        public static Messages UNABLE_TO_MODIFY_SERVICE_FILES(String fileFullPath) {
            return new Messages(6019, String.format("Unable to modify service file/folder: %s", fileFullPath));
        }

        public static Messages SERVERCODE_DIRECTORY_UPLOAD_FORBIDDEN(String fullPath) {
            return new Messages(6022, String.format("Upload into servercode folder is forbidden: %s", fullPath));
        }

        /**
         * The second argument is a caller-built description of the allowed operations and is
         * inserted as given after the colon.
         */
        public static Messages INVALID_FILE_OPERATION(String operation, String availables) {
            return new Messages(6024, String.format("Wrong file's operation: %s. You can only perform available file's operations: %s", operation, availables));
        }

        public static Messages SERVICE_DIRECTORY_DELETION_FORBIDDEN(String fullPath) {
            return new Messages(6026, String.format("Deletion is forbidden for service file/folder: %s ", fullPath));
        }

        public static Messages GIT_DIRECTORY_UPLOAD_FORBIDDEN(String fullPath) {
            return new Messages(6027, String.format("Upload into git service folder is forbidden: %s ", fullPath));
        }

        /**
         * Quotes the parameter name, so PARAMETER_CANNOT_BE_NULL("path") yields code 6028 with
         * text Parameter 'path' cannot be null.
         */
        public static Messages PARAMETER_CANNOT_BE_NULL(String parameterName) {
            return new Messages(6028, String.format("Parameter '%s' cannot be null", parameterName));
        }

        /**
         * Passes the code and text to the shared message base class, which holds them for the
         * exception.
         */
        private Messages(int code, String message) {
            super(code, message);
        }
    }
}
