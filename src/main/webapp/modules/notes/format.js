// Formats the notes for the editor window, newest first.
function formatNotes(notes)
{
	var lines = [];
	for (var index = notes.length - 1; index >= 0; index--)
	{
		lines.push(notes[index].written.toISOString() + "  " + notes[index].text);
	}
	return lines.join("\n");
}
