// Stand-in for the platform class kd.bos.metadata.form.container.FlexPanelAp, written from this project's calls.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;

/** The design metadata of a flex panel. */
public class FlexPanelAp extends ContainerAp<Container> {
}
