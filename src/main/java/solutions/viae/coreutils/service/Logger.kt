package solutions.viae.coreutils.service

/**
 * Handed in by the caller.
 */
interface Logger
