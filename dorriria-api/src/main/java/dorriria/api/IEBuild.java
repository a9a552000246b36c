package dorriria.api;

/**
 * The helper instance handed to plugins.
 */
public interface IEBuild {
}
