package ai.systema.model.config

/**
 * Settings fetched from the server; none are read yet.
 */
class DynamicConfig
