package proj.unions.resource;

/**
 * The resource manager's part, as a resource task takes it.
 */
public interface RMConstDefine {
}
