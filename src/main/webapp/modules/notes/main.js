// The notes application: starts the editor and keeps the notes a user writes.
function NotesApplication(desktop)
{
	var notes = [];

	this.addNote = function(noteText)
	{
		var note = { text: noteText, written: new Date() };
		notes.push(note);
		return notes.length;
	};

	this.start = function()
	{
		desktop.openWindow("Notes", formatNotes(notes));
	};
}
