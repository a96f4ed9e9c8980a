// Stand-in for the platform class kd.bos.metadata.form.container.TabPageAp, written from this project's calls.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;

/** The design metadata of a tab page. */
public class TabPageAp extends ContainerAp<Container> {
}
