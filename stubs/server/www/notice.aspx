<html><head><meta charset="utf-8"><title>签约公告</title></head>
<body><p>当前签约率：<span id="rate">{rate}%</span></p></body></html>
