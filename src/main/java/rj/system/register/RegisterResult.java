/*
 * Carries the outcome of a registration: a success flag that starts false, and a message that
 * stays null until set.
 */
package rj.system.register;

public class RegisterResult {

	private String message;
	private boolean success = false;
	
	public void setMessage(String message) {
		this.message = message;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public boolean isSuccess() {
		return success;
	}
	public String getMessage() {
		return message;
	}
	
}
