package unnamed;

/** A child's tie to its parent job. */
public interface JobHandle {
    Job getParent();
}
