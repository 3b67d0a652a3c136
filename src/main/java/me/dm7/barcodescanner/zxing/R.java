package me.dm7.barcodescanner.zxing;

public final class R
{
  private R()
  {
  }

  public static final class color
  {
    public static final int viewfinder_border = 2131034306;
    public static final int viewfinder_laser = 2131034307;
    public static final int viewfinder_mask = 2131034308;

    private color()
    {
    }
  }

  public static final class id
  {
    public static final int camera_preview = 2131230818;
    public static final int view_finder_view = 2131231168;

    private id()
    {
    }
  }

  public static final class integer
  {
    public static final int viewfinder_border_length = 2131296262;
    public static final int viewfinder_border_width = 2131296263;

    private integer()
    {
    }
  }

  public static final class layout
  {
    public static final int merge_camera_preview_view_finder = 2131427441;

    private layout()
    {
    }
  }
}
