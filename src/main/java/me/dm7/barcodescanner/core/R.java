package me.dm7.barcodescanner.core;

public final class R
{
  private R()
  {
  }

  /** Resource identifier
   */
  public static final class id
  {

    private id()
    {
    }

    public static final int camera_preview = 2131230818;

    public static final int view_finder_view = 2131231168;
  }

  /** Resource identifier
   */
  public static final class layout
  {

    private layout()
    {
    }

    public static final int merge_camera_preview_view_finder = 2131427441;
  }

  /** Resource identifier
   */
  public static final class color
  {

    private color()
    {
    }

    public static final int viewfinder_border;
    public static final int viewfinder_laser;
    public static final int viewfinder_mask;

    // Assigned in an initializer so the values are not compile-time constants
    static
    {
      viewfinder_border = 2131034306;
      viewfinder_laser = 2131034307;
      viewfinder_mask = 2131034308;
    }
  }

  /** Resource identifier
   */
  public static final class integer
  {

    private integer()
    {
    }

    public static final int viewfinder_border_length;
    public static final int viewfinder_border_width;

    // Assigned in an initializer so the values are not compile-time constants
    static
    {
      viewfinder_border_length = 2131296262;
      viewfinder_border_width = 2131296263;
    }
  }
}
