package androidx.lifecycle.reactivestreams;

public final class R {
  private R() {}

  public static final class id {

    public static final int view_tree_lifecycle_owner = 0x7f080297;

    private id() {}
  }
}
