/*
 * Holds two integer lists, BLOCKED and OPEN, and a RESOLVE flag behind getters and setters; the
 * lists are stored by reference.
 */
import java.util.List;

public class PortCheck {
	List<Integer> BLOCKED, OPEN;
	boolean RESOLVE;

	public boolean isRESOLVE() {
		return RESOLVE;
	}

	public void setRESOLVE(boolean rESOLVE) {
		RESOLVE = rESOLVE;
	}

	public List<Integer> getOPEN() {
		return OPEN;
	}

	public void setOPEN(List<Integer> oPEN) {
		OPEN = oPEN;
	}

	public List<Integer> getBLOCKED() {
		return BLOCKED;
	}

	public void setBLOCKED(List<Integer> bLOCKED) {
		BLOCKED = bLOCKED;
	}

}
