package entity;

/**
 * Kind of request reported to an interfaces.OnModuleRequestListener.
 */
public enum ModuleRequestType {
    /** Loading data from the server. */
    LOAD,
    /** Synchronising local changes to the server. */
    SYNC,
    /** Uploading files. */
    UPLOAD,
    /** Downloading files. */
    DOWNLOAD,
    /** Deleting data. */
    DELETE
}
