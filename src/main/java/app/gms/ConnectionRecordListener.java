package app.gms;

/**
 * Marks a record that shares one service bind among its connections.
 */
interface ConnectionRecordListener {
}
