package ice.pilots.image;

/**
 * The component that shows the image pilot's image; each toolkit has one, named
 * ice.pilots.image.&lt;toolkit&gt;.TheContainer.
 */
public interface ImageComponent {

    /** Makes the component show pilot's image. */
    void init(ThePilot pilot);

    /** Takes the pilot's new size (zoom or image size changed). */
    void updateYourself();
}
