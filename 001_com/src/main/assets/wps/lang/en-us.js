var lang = {
	title: "Phone files",
	up: "Up",
	refresh: "Refresh",
	name: "Name",
	size: "Size",
	modified: "Modified",
	empty: "This folder is empty.",
	error: "Could not list this folder.",
	closed: "The phone closed the connection.",
	login: "Log in",
	password: "Password",
	wrong: "Wrong password.",
	waiting: "Waiting for the phone...",
	refused: "The phone refused the connection.",
	retry: "Try again",
	connect: "Connect"
};
