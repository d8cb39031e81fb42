/*
 * Callback that receives a probe's old and new name.
 */
package cz.pellero.model.radon;

public interface ProbeNameChangeListener {

	public void probeNameChanged(final String oldName, final String newName);
}
