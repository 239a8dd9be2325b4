// Shared by the reader pages that Main loads: b0<font> for part 1 and b<part>0<font> for parts 2
// to 8, each with "_n" by night. Works out part, font and mode from the page's own name and puts
// the text of that part's file (b_c.zip, b2_c.zip, ...) into the page.
(function () {
	var fonts = [ "AlMohanad.ttf", "ToyorAljanah-Regular.otf", "DTNASKH0.TTF", "Naskh2.ttf",
			"WinSoftThuluthPro-Bold.otf", "Hayah.otf" ];
	var name = /b(\d?)0(\d)(_n)?$/.exec(location.pathname);
	var style = document.createElement("style");
	style.textContent = "@font-face{font-family:book;src:url('fonts/" + fonts[name[2] - 1] + "')}"
			+ "body{font-family:book;direction:rtl;font-size:1.3em;line-height:1.7}"
			+ "h3tit{display:block}"
			+ (name[3] ? "body{background:#101010;color:#e8e8e8}a{color:#9cf}" : "");
	document.head.appendChild(style);
	var part = new XMLHttpRequest();
	part.open("GET", "b" + name[1] + "_c.zip", false);
	part.overrideMimeType("text/html; charset=utf-8");
	part.send();
	document.getElementById("text").innerHTML = part.responseText;
})();
