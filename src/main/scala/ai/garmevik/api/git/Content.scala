package ai.garmevik.api.git

/**
 * Content returned by the git operations.
 */
trait Content
